/*
 * Holds one customer attribute per variant, in a form the editor can parcel: built-in attributes
 * carry their profile values, and custom ones also carry their name and schema definition. A null
 * value means the contact has none; getOrderedAttributes builds these and withContactAttribute
 * writes them back into a Contact.
 */
package com.squareup.crm.model

import android.os.Parcelable
import com.squareup.CountryCode
import com.squareup.address.Address
import com.squareup.protos.client.rolodex.AttributeDefinition
import com.squareup.protos.client.rolodex.GlobalAddress
import com.squareup.protos.client.rolodex.Group
import kotlinx.android.parcel.Parcelize
import org.threeten.bp.LocalDate

/** A phone number and the country it is in. */
@Parcelize
data class PhoneNumber(
  val countryCode: CountryCode,
  val number: String
) : Parcelable

/** One attribute of a customer, as the editor shows it; [key] is its schema key. */
sealed class ContactAttribute : Parcelable {
  /**
   * Matches the schema definition's key; withCustomValue replaces a custom value by it.
   */
  abstract val key: String

  @Parcelize
  data class NameAttribute(override val key: String, val firstName: String?, val lastName: String?) : ContactAttribute()

  @Parcelize
  data class EmailAttribute(override val key: String, val email: String?) : ContactAttribute()

  @Parcelize
  data class PhoneAttribute(override val key: String, val phone: PhoneNumber?) : ContactAttribute()

  @Parcelize
  data class CompanyAttribute(override val key: String, val companyName: String?) : ContactAttribute()

  @Parcelize
  data class ReferenceAttribute(override val key: String, val referenceId: String?) : ContactAttribute()

  /**
   * includeYear is false for a birthday stored as month and day only; date then carries year 2000
   * from parseBirthday, and writing back drops the year again.
   */
  @Parcelize
  data class BirthdayAttribute(override val key: String, val date: LocalDate?, val includeYear: Boolean) : ContactAttribute()

  @Parcelize
  data class AddressAttribute(override val key: String, val address: Address?) : ContactAttribute()

  /**
   * Unlike the others, groups comes before key, so positional calls must follow this order.
   */
  @Parcelize
  data class GroupsAttribute(val groups: List<Group>?, override val key: String) : ContactAttribute()

  /** A merchant's own attribute, as [original] defines it. */
  sealed class CustomAttribute : ContactAttribute() {
    abstract val name: String
    /**
     * original keeps the whole schema definition alongside the contact's value.
     */
    abstract val original: AttributeDefinition

    @Parcelize
    data class CustomTextAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: String?
    ) : CustomAttribute()

    /**
     * A number is kept as the text the contact holds, not parsed.
     */
    @Parcelize
    data class CustomNumberAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: String?
    ) : CustomAttribute()

    @Parcelize
    data class CustomEmailAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: String?
    ) : CustomAttribute()

    @Parcelize
    data class CustomPhoneAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: PhoneNumber?
    ) : CustomAttribute()

    @Parcelize
    data class CustomAddressAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: GlobalAddress?
    ) : CustomAttribute()

    /**
     * Read with String.toBoolean, so only "true" in any letter case gives true; other text gives
     * false.
     */
    @Parcelize
    data class CustomBooleanAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: Boolean?
    ) : CustomAttribute()

    @Parcelize
    data class CustomDateAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: LocalDate?
    ) : CustomAttribute()

    /**
     * Holds the chosen enum values as the attribute lists them.
     */
    @Parcelize
    data class CustomEnumAttribute(
      override val key: String, override val name: String, override val original: AttributeDefinition, val value: List<String>?
    ) : CustomAttribute()
  }
}
