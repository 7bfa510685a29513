package com.squareup.checkoutflow.core.signature

import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.AutoGratuity
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.PaymentInfo.TipSelection
import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption
import java.util.Locale

/**
 * What the payment flow asks the signature step for: the amount tendered, the buyer's language,
 * whether the buyer signs here and now ([isCustomerPresent]) and the tip choices.
 */
data class SignatureProps(
  val tipOnSigConfig: TipOnSigConfig,
  val autoGratuity: AutoGratuity,
  val buyerLocale: Locale,
  val isCustomerPresent: Boolean,
  val agreementPhrase: CharSequence,
  val tenderedAmount: Money
) {
  /** Whether the buyer picks the tip on the signature screen. */
  sealed class TipOnSigConfig {
    /** The tip was settled before, as [tipSelection]; [canRetreat] lets the buyer go back. */
    data class NoTipSelectionOnSig(
      val canRetreat: Boolean,
      val tipSelection: TipSelection
    ) : TipOnSigConfig()

    /** The buyer picks one of [tipOptions], no tip, or a custom tip as [customTipConfig] allows. */
    data class ShowTipSelectionOnSig(
      val tipOptions: List<TipOption>,
      val customTipConfig: CustomTipConfig
    ) : TipOnSigConfig()
  }

  /** Whether the buyer may enter a tip of their own. */
  data class CustomTipConfig(val allowCustomTip: Boolean)
}
