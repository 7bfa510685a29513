package com.squareup.user

import com.squareup.CountryCode

/** The country of the signed-in merchant's account. */
interface MerchantCountryCodeProvider {
  val countryCode: CountryCode
}
