/*
 * Turns card reader events into one stream of reader IDs on cardListenerRelay. register installs
 * an EMV insert/remove processor on the dip screen handler and an attach listener on the hub. Each
 * callback pushes the affected reader's ID into the relay. unregister detaches both.
 */
package com.squareup.checkoutflow.receipt

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.cardreader.CardReader
import com.squareup.cardreader.CardReaderHub
import com.squareup.cardreader.CardReaderHub.CardReaderAttachListener
import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardReaderInfo
import com.squareup.cardreader.dipper.EmvCardInsertRemoveProcessor
import com.squareup.cardreader.ui.api.EmvDipScreenHandler
import javax.inject.Inject

class ReceiptReaderHandler @Inject constructor(
  private val emvDipScreenHandler: EmvDipScreenHandler
) {
  /**
   * This field is set by register, so calling unregister before register throws because the
   * lateinit is still unset.
   */
  private lateinit var emvCardInsertRemoveProcessor: EmvCardInsertRemoveProcessor
  /**
   * Emits a reader's ID on card insert, card removal or reader detach, without saying which event
   * happened. As a PublishRelay it replays nothing to late subscribers.
   */
  val cardListenerRelay: PublishRelay<CardReaderId> = PublishRelay.create()

  private lateinit var cardReaderAttachListener: CardReaderAttachListener

  fun register(cardReaderHub: CardReaderHub) {
    emvCardInsertRemoveProcessor = object : EmvCardInsertRemoveProcessor {
      override fun processEmvCardInserted(cardReaderInfo: CardReaderInfo?) {
        // A null info or a null ID drops the event silently.
        cardReaderInfo?.cardReaderId?.let {
          cardListenerRelay.accept(it)
        }
      }

      override fun processEmvCardRemoved(cardReaderInfo: CardReaderInfo?) {
        cardReaderInfo?.cardReaderId?.let {
          cardListenerRelay.accept(it)
        }
      }
    }

    emvDipScreenHandler.addEmvCardInsertRemoveProcessor(emvCardInsertRemoveProcessor)

    cardReaderAttachListener = object : CardReaderAttachListener {
      // Attaching a reader emits nothing; only detaching does.
      override fun onCardReaderAdded(cardReader: CardReader?) {}
      override fun onCardReaderRemoved(cardReader: CardReader?) {
        cardReader?.id?.let {
          cardListenerRelay.accept(it)
        }
      }
    }

    cardReaderHub.addCardReaderAttachListener(cardReaderAttachListener)
  }

  /**
   * Removes the instances stored by the latest register call, so it must follow register and be
   * given the same hub.
   */
  fun unregister(cardReaderHub: CardReaderHub) {
    emvDipScreenHandler.removeEmvCardInsertRemoveProcessor(emvCardInsertRemoveProcessor)
    cardReaderHub.removeCardReaderAttachListener(cardReaderAttachListener)
  }
}
