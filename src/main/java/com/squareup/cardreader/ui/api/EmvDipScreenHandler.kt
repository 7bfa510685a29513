package com.squareup.cardreader.ui.api

import com.squareup.cardreader.CardReaderInfo
import com.squareup.cardreader.dipper.EmvCardInsertRemoveProcessor
import java.util.concurrent.CopyOnWriteArraySet

/** Hands each chip card that a card reader reports inserted or removed to the screens' processors. */
class EmvDipScreenHandler {
  private val processors = CopyOnWriteArraySet<EmvCardInsertRemoveProcessor>()

  fun addEmvCardInsertRemoveProcessor(processor: EmvCardInsertRemoveProcessor) {
    processors += processor
  }

  fun removeEmvCardInsertRemoveProcessor(processor: EmvCardInsertRemoveProcessor) {
    processors -= processor
  }

  /** The reader of [cardReaderInfo] has a card inserted. */
  fun onCardInserted(cardReaderInfo: CardReaderInfo) {
    for (processor in processors) processor.processEmvCardInserted(cardReaderInfo)
  }

  /** The card was taken out of the reader of [cardReaderInfo]. */
  fun onCardRemoved(cardReaderInfo: CardReaderInfo) {
    for (processor in processors) processor.processEmvCardRemoved(cardReaderInfo)
  }
}
