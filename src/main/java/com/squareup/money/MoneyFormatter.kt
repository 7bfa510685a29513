package com.squareup.money

import com.squareup.protos.common.Money
import com.squareup.text.Formatter
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Formats money in its currency for the [locale] of the moment, such as "$12.50". */
class MoneyFormatter(private val locale: () -> Locale) : Formatter<Money> {
  override fun format(value: Money): CharSequence {
    val currency = Currency.getInstance(value.currency_code.name)
    return NumberFormat.getCurrencyInstance(locale()).apply { this.currency = currency }
        .format(BigDecimal.valueOf(value.amount, currency.defaultFractionDigits))
  }
}
