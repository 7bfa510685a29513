package com.squareup.money

import com.squareup.protos.common.Money
import com.squareup.text.Formatter
import java.util.Locale

/** Formats money in its currency for the [locale] of the moment, such as "$12.50". */
class MoneyFormatter(private val locale: () -> Locale) : Formatter<Money> {
  override fun format(value: Money): CharSequence =
    MoneyLocaleFormatter().format(value, locale(), MoneyLocaleFormatter.Mode.DEFAULT)
}
