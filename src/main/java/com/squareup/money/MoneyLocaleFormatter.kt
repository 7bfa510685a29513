package com.squareup.money

import com.squareup.protos.common.Money
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Formats money in its currency for a locale, such as "$12.50"; no money gives no text. */
class MoneyLocaleFormatter {
  fun format(money: Money?, locale: Locale, mode: Mode): CharSequence {
    if (money == null) return ""
    val currency = Currency.getInstance(money.currency_code.name)
    val amount = BigDecimal.valueOf(money.amount, currency.defaultFractionDigits)
    return NumberFormat.getCurrencyInstance(locale).apply {
      this.currency = currency
      if (mode == Mode.SHORTER && amount.stripTrailingZeros().scale() <= 0) maximumFractionDigits = 0
    }.format(amount)
  }

  enum class Mode {
    DEFAULT,

    /** Whole amounts without their zero fraction, such as "$2". */
    SHORTER
  }
}
