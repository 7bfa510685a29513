package com.squareup.payment

import com.squareup.protos.common.Money

/** A tender that can carry a tip. */
interface AcceptsTips {
  val tip: Money?
}

/** A card tender read by the card reader, by chip or contactless. */
class SmartCardTender(
  val isContactless: Boolean,
  override var tip: Money? = null
) : AcceptsTips

/** The tender the payment flow is working on, if any. */
class TenderInEdit {
  var smartCardTender: SmartCardTender? = null

  val isEditingTender: Boolean
    get() = smartCardTender != null

  fun requireSmartCardTender(): SmartCardTender = checkNotNull(smartCardTender) { "No smart card tender" }

  fun asAcceptsTips(): AcceptsTips = requireSmartCardTender()

  fun clearSmartCardTender() {
    smartCardTender = null
  }
}
