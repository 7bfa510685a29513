package com.squareup

/** ISO 3166 country codes of the countries the payment UI serves. */
enum class CountryCode {
  US, CA, GB, IE, AU, JP, FR, ES
}
