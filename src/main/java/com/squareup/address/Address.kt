/*
 * Keeps a postal address as the editor holds it, parcelable, and turns it into the GlobalAddress
 * proto.
 */
package com.squareup.address

import android.os.Parcelable
import com.squareup.CountryCode
import com.squareup.protos.client.rolodex.GlobalAddress
import kotlinx.android.parcel.Parcelize

/** A postal address as the address editor keeps it. */
@Parcelize
data class Address(
  val street: String?,
  val apartment: String?,
  val city: String?,
  val state: String?,
  val postalCode: String?,
  val country: CountryCode?
) : Parcelable {
  /**
   * Ignores the country field and takes the country code as an argument, so the caller decides
   * which country is sent.
   */
  fun toGlobalAddress(countryCode: CountryCode) = GlobalAddress(
      address_line_1 = street,
      address_line_2 = apartment,
      locality = city,
      administrative_district_level_1 = state,
      postal_code = postalCode,
      country_code = countryCode
  )
}
