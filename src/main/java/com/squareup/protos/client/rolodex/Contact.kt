package com.squareup.protos.client.rolodex

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A customer in the customer directory, as the server sends it. */
@Parcelize
data class Contact(
  val contact_token: String? = null,
  val schema_version: String? = null,
  val profile: Profile? = null,
  /** The groups the customer is in. */
  val group: List<Group> = emptyList()
) : Parcelable

/** The customer's own details. */
@Parcelize
data class Profile(
  val given_name: String? = null,
  val surname: String? = null,
  val email_address: String? = null,
  val phone_number: String? = null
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
