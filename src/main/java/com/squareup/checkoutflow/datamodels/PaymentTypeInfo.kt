package com.squareup.checkoutflow.datamodels

import com.squareup.protos.common.Money

/** How a payment is made up; here, its gratuity and its tip. */
interface PaymentTypeInfo {
  /** Whether the seller added a gratuity to the bill already. */
  sealed class AutoGratuity {
    object HasAutoGratuity : AutoGratuity()
    object NoAutoGratuity : AutoGratuity()
  }

  interface PaymentInfo {
    /** The tip on the payment, if any. */
    sealed class TipSelection {
      data class HasTip(val tipMoney: Money) : TipSelection()
      object NoTip : TipSelection()
    }
  }
}
