package com.squareup.protos.client.rolodex

import android.os.Parcelable
import com.squareup.CountryCode
import kotlinx.android.parcel.Parcelize

/** A customer in the customer directory, as the server sends it. */
@Parcelize
data class Contact(
  val contact_token: String? = null,
  val schema_version: String? = null,
  val profile: Profile? = null,
  /** The groups the customer is in. */
  val group: List<Group> = emptyList(),
  /** The values of the merchant's custom attributes. */
  val attributes: List<Attribute> = emptyList()
) : Parcelable

/** The customer's own details. */
@Parcelize
data class Profile(
  val given_name: String? = null,
  val surname: String? = null,
  val email_address: String? = null,
  /** With the country calling code, such as "+1 415-555-0100". */
  val phone_number: String? = null,
  val company_name: String? = null,
  /** The merchant's own reference id for the customer. */
  val merchant_provided_id: String? = null,
  /** ISO 8601: "1990-05-17", or "--05-17" without the year. */
  val birthday: String? = null,
  val address: GlobalAddress? = null
) : Parcelable

/** A custom attribute's value: [value] for text, numbers, emails, phones, booleans and dates. */
@Parcelize
data class Attribute(
  val key: String,
  val value: String? = null,
  val enum_values: List<String>? = null,
  val address: GlobalAddress? = null
) : Parcelable

@Parcelize
data class GlobalAddress(
  val address_line_1: String? = null,
  val address_line_2: String? = null,
  val locality: String? = null,
  val administrative_district_level_1: String? = null,
  val postal_code: String? = null,
  val country_code: CountryCode? = null
) : Parcelable

/** A group of customers. */
@Parcelize
data class Group(
  val group_token: String,
  val display_name: String,
  val group_type: GroupType
) : Parcelable

enum class GroupType {
  /** Customers the seller puts in the group. */
  MANUAL_GROUP,

  /** Customers the directory puts in by a filter. */
  AUDIENCE_GROUP
}
