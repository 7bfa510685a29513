package com.squareup.cardreader.dipper

import com.squareup.cardreader.CardReaderInfo

/** Takes the chip cards inserted into a card reader and removed from it. */
interface EmvCardInsertRemoveProcessor {
  fun processEmvCardInserted(cardReaderInfo: CardReaderInfo?)

  fun processEmvCardRemoved(cardReaderInfo: CardReaderInfo?)
}
