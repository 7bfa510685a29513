package com.squareup.ui.buyer.actionbar

import android.content.Context
import com.squareup.CountryCode
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.AutoGratuity
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.PaymentInfo.TipSelection
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.money.MoneyLocaleFormatter.Mode.DEFAULT
import com.squareup.protos.common.Money
import com.squareup.sdk.reader.api.R
import com.squareup.ui.resources.FixedText
import com.squareup.ui.resources.TextModel
import com.squareup.util.inLocale
import java.util.Locale

/** The texts of the buyer's header: the amount to pay, and what it is made of. */
class BuyerActionBarTextCreator(
  private val context: Context,
  private val moneyFormatter: MoneyLocaleFormatter
) {
  /** The amount tendered plus the tip, such as "$28.75". */
  fun createTitle(
    buyerLocale: Locale,
    tenderedAmount: Money,
    tipSelection: TipSelection
  ): TextModel<CharSequence> {
    val tip = (tipSelection as? TipSelection.HasTip)?.tipMoney?.amount ?: 0L
    val total = Money(tenderedAmount.amount + tip, tenderedAmount.currency_code)
    return FixedText(moneyFormatter.format(total, buyerLocale, DEFAULT))
  }

  /** The amount tendered and the tip, such as "$25.00 + $3.75 tip". */
  @Suppress("UNUSED_PARAMETER") // The texts are the same in every country served.
  fun createSubtitle(
    buyerLocale: Locale,
    autoGratuity: AutoGratuity,
    tipSelection: TipSelection.HasTip,
    tenderedAmount: Money,
    countryCode: CountryCode
  ): TextModel<CharSequence> {
    val pattern = when (autoGratuity) {
      AutoGratuity.HasAutoGratuity -> R.string.buyer_amount_plus_additional_tip
      AutoGratuity.NoAutoGratuity -> R.string.buyer_amount_plus_tip
    }
    return FixedText(
        context.inLocale(buyerLocale).getString(
            pattern,
            moneyFormatter.format(tenderedAmount, buyerLocale, DEFAULT),
            moneyFormatter.format(tipSelection.tipMoney, buyerLocale, DEFAULT)
        )
    )
  }
}
