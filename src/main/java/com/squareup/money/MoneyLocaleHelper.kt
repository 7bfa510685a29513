package com.squareup.money

import com.squareup.protos.common.CurrencyCode
import com.squareup.protos.common.Money
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.util.Currency
import java.util.Locale

/** Reads amounts that people type, in the sale's [currency] and the decimal mark of [locale]. */
class MoneyLocaleHelper(
  private val currency: () -> CurrencyCode,
  private val locale: () -> Locale
) {
  /** The money in [text], such as "$1.50", or null if it holds no amount. */
  fun extractMoney(text: CharSequence): Money? {
    val mark = DecimalFormatSymbols.getInstance(locale()).decimalSeparator
    val units = text.filter { it.isDigit() || it == mark }.toString().replace(mark, '.')
        .toBigDecimalOrNull() ?: return null
    val code = currency()
    val digits = Currency.getInstance(code.name).defaultFractionDigits
    return Money(units.movePointRight(digits).setScale(0, RoundingMode.HALF_UP).toLong(), code)
  }
}
