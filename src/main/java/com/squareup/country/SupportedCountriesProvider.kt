package com.squareup.country

import com.squareup.CountryCode
import javax.inject.Inject

/** The countries whose phone numbers and addresses the payment UI takes. */
class SupportedCountriesProvider @Inject constructor() {
  val supportedCountries: List<CountryCode> = CountryCode.values().toList()
}
