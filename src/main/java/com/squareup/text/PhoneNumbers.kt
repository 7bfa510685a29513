package com.squareup.text

import com.squareup.CountryCode
import javax.inject.Inject

/** Turns typed text into a phone number's digits, grouped as the country writes them. */
class PhoneNumberScrubber(private val groups: List<Int>) {
  fun scrub(text: String): String {
    val digits = text.filter(Char::isDigit)
    if (groups.isEmpty()) return digits
    val parts = mutableListOf<String>()
    var start = 0
    for ((index, size) in groups.withIndex()) {
      if (start >= digits.length) break
      val end = if (index == groups.lastIndex) digits.length else minOf(start + size, digits.length)
      parts += digits.substring(start, end)
      start = end
    }
    return parts.joinToString("-")
  }
}

class PhoneNumberScrubberFactory @Inject constructor() {
  /** North American numbers go 415-555-0100; others stay as digits. */
  fun create(countryCode: CountryCode) = PhoneNumberScrubber(
      if (countryCode == CountryCode.US || countryCode == CountryCode.CA) listOf(3, 3, 4) else emptyList()
  )
}

class PhoneNumberHelper @Inject constructor() {
  /** A phone number has 7 to 15 digits, its country code included. */
  fun isValid(phone: String?): Boolean = phone?.count(Char::isDigit) in 7..15
}

object Emails {
  private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

  @JvmStatic
  fun isValid(email: String?): Boolean = email != null && EMAIL.matches(email)
}
