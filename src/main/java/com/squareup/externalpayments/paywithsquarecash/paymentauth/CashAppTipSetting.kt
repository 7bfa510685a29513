package com.squareup.externalpayments.paywithsquarecash.paymentauth

import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption

/**
 * Each of the type corresponds to a type of
 * tip setting. Use to manage the tip data
 * easier.
 */
internal sealed class CashAppTipSetting {
  /**
   * Use PreAuthTip when use choose one of the tip offered
   * by us before buyer auth. The tip may also contain
   * maximum money the user can tip manually
   */
  data class PreAuthTip(
    val tipOptions: List<TipOption>,
    val isUsingCustomTips: Boolean,
    val customTipMaxMoney: Money?
  ) : CashAppTipSetting()

  /**
   * Use NoTip when use choose that no tip is required
   */
  object NoTip : CashAppTipSetting()
}
