package com.squareup.protos.client.rolodex

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** The attributes the merchant keeps for customers, in the order they show. */
@Parcelize
data class AttributeSchema(
  val version: String,
  val attributes: List<AttributeDefinition>
) : Parcelable

/**
 * One attribute. Default attributes are the profile's own fields, told apart by [key] ("name",
 * "email", "phone", "company", "reference_id", "birthday", "address", "groups"); the others are the
 * merchant's custom attributes, kept by their [type].
 */
@Parcelize
data class AttributeDefinition(
  val key: String,
  val name: String,
  val type: Type,
  val is_default: Boolean = false,
  val enum_values: List<String> = emptyList(),
  val allow_multiple: Boolean = false
) : Parcelable {
  enum class Type { TEXT, NUMBER, EMAIL, PHONE, ADDRESS, BOOLEAN, DATE, ENUM }
}
