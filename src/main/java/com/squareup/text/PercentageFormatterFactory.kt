package com.squareup.text

import com.squareup.util.Percentage
import java.text.NumberFormat
import java.util.Locale

/** Makes formatters of percentages, such as "15%", for a locale. */
class PercentageFormatterFactory {
  fun create(locale: Locale): Formatter<Percentage> = object : Formatter<Percentage> {
    override fun format(value: Percentage): CharSequence =
      NumberFormat.getPercentInstance(locale).apply { maximumFractionDigits = 2 }.format(value.value / 100)
  }
}
