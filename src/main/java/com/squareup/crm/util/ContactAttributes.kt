/*
 * Converts between a Contact proto and the editor's ContactAttribute list. getOrderedAttributes
 * walks the schema, reading default attributes from the profile and the others, through
 * customAttribute, from the contact's attribute list; withContactAttribute writes one back to the
 * same place and returns a new Contact. Phones round-trip as "+code number" through formatPhone
 * and parsePhone, and birthdays as yyyy-MM-dd or --MM-dd through parseBirthday and MonthDay.
 */
package com.squareup.crm.util

import com.squareup.CountryCode
import com.squareup.crm.model.ContactAttribute
import com.squareup.crm.model.ContactAttribute.AddressAttribute
import com.squareup.crm.model.ContactAttribute.BirthdayAttribute
import com.squareup.crm.model.ContactAttribute.CompanyAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomAddressAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomBooleanAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomDateAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomEmailAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomEnumAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomNumberAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomPhoneAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomTextAttribute
import com.squareup.crm.model.ContactAttribute.EmailAttribute
import com.squareup.crm.model.ContactAttribute.GroupsAttribute
import com.squareup.crm.model.ContactAttribute.NameAttribute
import com.squareup.crm.model.ContactAttribute.PhoneAttribute
import com.squareup.crm.model.ContactAttribute.ReferenceAttribute
import com.squareup.crm.model.PhoneNumber
import com.squareup.protos.client.rolodex.Attribute
import com.squareup.protos.client.rolodex.AttributeDefinition
import com.squareup.protos.client.rolodex.AttributeDefinition.Type
import com.squareup.protos.client.rolodex.AttributeSchema
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Profile
import com.squareup.sdk.reader.api.R
import com.squareup.util.Res
import org.threeten.bp.LocalDate
import org.threeten.bp.MonthDay

/**
 * One attribute for each attribute of the [schema], in its order, with the contact's values; the
 * phone's country is [countryCode] unless the number says otherwise. No schema, no attributes.
 */
fun Contact.getOrderedAttributes(schema: AttributeSchema?, countryCode: CountryCode): List<ContactAttribute> {
  // A contact without a profile reads as an empty Profile, so each default attribute is still
  // listed, with its values as that Profile gives them.
  val profile = profile ?: Profile()
  // mapNotNull drops a default definition whose key none of the branches below knows.
  return schema?.attributes.orEmpty().mapNotNull { definition ->
    val key = definition.key
    // is_default picks the source: built-in keys read profile fields, and the rest read the
    // contact's attributes list.
    if (definition.is_default) {
      when (key) {
        "name" -> NameAttribute(key, profile.given_name, profile.surname)
        "email" -> EmailAttribute(key, profile.email_address)
        "phone" -> PhoneAttribute(key, profile.phone_number?.let { parsePhone(it, countryCode) })
        "company" -> CompanyAttribute(key, profile.company_name)
        "reference_id" -> ReferenceAttribute(key, profile.merchant_provided_id)
        "birthday" -> BirthdayAttribute(key, profile.birthday?.let(::parseBirthday), profile.birthday?.startsWith("--") == false)
        "address" -> AddressAttribute(key, profile.address?.let(RolodexProtoHelper::toAddress))
        "groups" -> GroupsAttribute(group, key)
        else -> null
      }
    } else {
      // The first attribute with the definition's key wins; with none, the custom attribute has a
      // null value.
      val value = attributes.firstOrNull { it.key == key }
      customAttribute(definition, value, countryCode)
    }
  }
}

/**
 * Picks the CustomAttribute subtype from the definition's type; most read the attribute's text
 * value, while ADDRESS and ENUM read their own fields of the Attribute.
 */
private fun customAttribute(definition: AttributeDefinition, value: Attribute?, countryCode: CountryCode): CustomAttribute {
  val key = definition.key
  val name = definition.name
  val text = value?.value
  return when (definition.type) {
    Type.TEXT -> CustomTextAttribute(key, name, definition, text)
    Type.NUMBER -> CustomNumberAttribute(key, name, definition, text)
    Type.EMAIL -> CustomEmailAttribute(key, name, definition, text)
    Type.PHONE -> CustomPhoneAttribute(key, name, definition, text?.let { parsePhone(it, countryCode) })
    Type.ADDRESS -> CustomAddressAttribute(key, name, definition, value?.address)
    Type.BOOLEAN -> CustomBooleanAttribute(key, name, definition, text?.toBoolean())
    // LocalDate.parse expects ISO yyyy-MM-dd text, the form withContactAttribute writes back.
    Type.DATE -> CustomDateAttribute(key, name, definition, text?.let(LocalDate::parse))
    Type.ENUM -> CustomEnumAttribute(key, name, definition, value?.enum_values)
  }
}

/** This contact with the attribute's value written back to where [getOrderedAttributes] read it. */
fun Contact.withContactAttribute(attribute: ContactAttribute): Contact {
  // Each branch copies the contact and replaces only the field its attribute came from; a null
  // value clears that field.
  val profile = profile ?: Profile()
  return when (attribute) {
    is NameAttribute -> copy(profile = profile.copy(given_name = attribute.firstName, surname = attribute.lastName))
    is EmailAttribute -> copy(profile = profile.copy(email_address = attribute.email))
    is PhoneAttribute -> copy(profile = profile.copy(phone_number = attribute.phone?.let(::formatPhone)))
    is CompanyAttribute -> copy(profile = profile.copy(company_name = attribute.companyName))
    is ReferenceAttribute -> copy(profile = profile.copy(merchant_provided_id = attribute.referenceId))
    is BirthdayAttribute -> copy(profile = profile.copy(birthday = attribute.date?.let {
      // Without a year the date is written as MonthDay text, --MM-dd, which parseBirthday reads
      // back with year 2000.
      if (attribute.includeYear) it.toString() else MonthDay.from(it).toString()
    }))
    is AddressAttribute -> copy(profile = profile.copy(address = attribute.address?.let {
      // An address without a country is written as a US address.
      it.toGlobalAddress(it.country ?: CountryCode.US)
    }))
    is GroupsAttribute -> copy(group = attribute.groups.orEmpty())
    is CustomAttribute -> withCustomValue(attribute.key, when (attribute) {
      is CustomTextAttribute -> attribute.value?.let { Attribute(attribute.key, value = it) }
      is CustomNumberAttribute -> attribute.value?.let { Attribute(attribute.key, value = it) }
      is CustomEmailAttribute -> attribute.value?.let { Attribute(attribute.key, value = it) }
      is CustomPhoneAttribute -> attribute.value?.let { Attribute(attribute.key, value = formatPhone(it)) }
      is CustomAddressAttribute -> attribute.value?.let { Attribute(attribute.key, address = it) }
      is CustomBooleanAttribute -> attribute.value?.let { Attribute(attribute.key, value = it.toString()) }
      is CustomDateAttribute -> attribute.value?.let { Attribute(attribute.key, value = it.toString()) }
      is CustomEnumAttribute -> attribute.value?.let { Attribute(attribute.key, enum_values = it) }
    })
  }
}

/**
 * Drops every attribute with the key, then appends the new value if there is one, so a null value
 * removes the attribute and a set one moves to the end of the list.
 */
private fun Contact.withCustomValue(key: String, value: Attribute?) =
  copy(attributes = attributes.filter { it.key != key } + listOfNotNull(value))

/** Splits a full name: the last word is the surname, the rest the given name. */
fun Contact.withName(name: String): Contact {
  // Trimming first keeps edge spaces from making empty words: " A B C " gives given name "A B" and
  // surname "C".
  val words = name.trim().split(Regex("\\s+"))
  val profile = profile ?: Profile()
  // A blank name still splits into one empty word, so the given name becomes empty and the surname
  // null.
  return if (words.size == 1) {
    copy(profile = profile.copy(given_name = words[0], surname = null))
  } else {
    copy(profile = profile.copy(given_name = words.dropLast(1).joinToString(" "), surname = words.last()))
  }
}

fun Contact.withPhone(phone: String): Contact = copy(profile = (profile ?: Profile()).copy(phone_number = phone))

fun Contact.withEmail(email: String): Contact = copy(profile = (profile ?: Profile()).copy(email_address = email))

fun Contact.withSchemaVersion(version: String?): Contact = copy(schema_version = version)

/** The given name and surname, or a stand-in when the contact has neither. */
fun Contact.getFullName(res: Res): String =
  listOfNotNull(profile?.given_name, profile?.surname).filter { it.isNotBlank() }.joinToString(" ")
      .ifBlank { res.getString(R.string.crm_unnamed_customer) }

/** A custom attribute type as analytics names it, such as "Text". */
fun getAnalyticsName(type: Type): String = type.name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * US and CA share code 1; mapOf keeps insertion order, so a reverse lookup of 1 finds US first.
 * formatPhone's getValue throws for a country not listed here.
 */
private val CALLING_CODES = mapOf(
    CountryCode.US to 1, CountryCode.CA to 1, CountryCode.GB to 44, CountryCode.IE to 353,
    CountryCode.AU to 61, CountryCode.JP to 81, CountryCode.FR to 33, CountryCode.ES to 34
)

/** "+1 415-555-0100" for a number in the US. */
fun formatPhone(phone: PhoneNumber): String = "+${CALLING_CODES.getValue(phone.countryCode)} ${phone.number}"

/** Reads [formatPhone]'s form; a number without a calling code is taken to be in [countryCode]. */
fun parsePhone(phone: String, countryCode: CountryCode): PhoneNumber {
  // Text not in formatPhone's "+code rest" form is kept whole, under the default country.
  val match = Regex("^\\+(\\d+) (.*)$").find(phone) ?: return PhoneNumber(countryCode, phone)
  val code = match.groupValues[1].toInt()
  // The default country wins when its code matches, so "+1 604 555 0100" with countryCode CA stays
  // CA rather than US; an unlisted code such as 49 gives null.
  val country = if (CALLING_CODES[countryCode] == code) countryCode else CALLING_CODES.entries.firstOrNull { it.value == code }?.key
  // With an unknown code the whole text, code included, is kept under the default country;
  // otherwise the code is stripped, so "+44 20 7946 0000" parsed for US gives GB and "20 7946
  // 0000".
  return if (country == null) PhoneNumber(countryCode, phone) else PhoneNumber(country, match.groupValues[2])
}

/**
 * A --MM-dd birthday gets year 2000, a leap year, so --02-29 still parses; anything else is read
 * as a full ISO date.
 */
private fun parseBirthday(birthday: String): LocalDate =
  if (birthday.startsWith("--")) MonthDay.parse(birthday).atYear(2000) else LocalDate.parse(birthday)
