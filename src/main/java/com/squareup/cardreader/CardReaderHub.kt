package com.squareup.cardreader

import java.util.concurrent.CopyOnWriteArraySet

/** Tells its listeners of each card reader that is attached to the device or detached from it. */
class CardReaderHub {
  private val attachListeners = CopyOnWriteArraySet<CardReaderAttachListener>()

  fun addCardReaderAttachListener(listener: CardReaderAttachListener) {
    attachListeners += listener
  }

  fun removeCardReaderAttachListener(listener: CardReaderAttachListener) {
    attachListeners -= listener
  }

  /** A reader was attached. */
  fun addCardReader(cardReader: CardReader) {
    for (listener in attachListeners) listener.onCardReaderAdded(cardReader)
  }

  /** A reader was detached. */
  fun removeCardReader(cardReader: CardReader) {
    for (listener in attachListeners) listener.onCardReaderRemoved(cardReader)
  }

  interface CardReaderAttachListener {
    fun onCardReaderAdded(cardReader: CardReader?)

    fun onCardReaderRemoved(cardReader: CardReader?)
  }
}
