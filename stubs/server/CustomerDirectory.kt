// Stand-in for the customer directory server, which this project cannot reach: the merchant's
// attribute schema, customers and groups, kept in memory. Saving gives new customers and groups
// their tokens; while it is unreachable every call fails as a network error does.
package server

import com.squareup.crm.services.RolodexService
import com.squareup.protos.client.rolodex.AttributeDefinition
import com.squareup.protos.client.rolodex.AttributeDefinition.Type
import com.squareup.protos.client.rolodex.AttributeSchema
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.GetMerchantResponse
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.UpsertContactResponse
import com.squareup.protos.client.rolodex.UpsertGroupResponse
import java.io.IOException
import java.util.UUID

class CustomerDirectory(var schema: AttributeSchema = DEFAULT_SCHEMA) : RolodexService {
  val contacts = linkedMapOf<String, Contact>()
  val groups = mutableListOf<Group>()
  var unreachable = false
  private val requests = mutableMapOf<UUID, Contact>()
  private var nextToken = 1

  override fun upsertGroup(group: Group): UpsertGroupResponse {
    reach()
    val saved = group.copy(group_token = token("group"))
    groups += saved
    return UpsertGroupResponse(saved)
  }

  override fun upsertContact(contact: Contact, requestUuid: UUID): UpsertContactResponse {
    reach()
    val saved = requests.getOrPut(requestUuid) {
      (if (contact.contact_token == null) contact.copy(contact_token = token("contact")) else contact)
          .also { contacts[it.contact_token!!] = it }
    }
    return UpsertContactResponse(saved)
  }

  override fun listGroups(): List<Group> {
    reach()
    return groups.toList()
  }

  override fun getMerchant(): GetMerchantResponse {
    reach()
    return GetMerchantResponse(schema)
  }

  private fun reach() {
    if (unreachable) throw IOException("customer directory unreachable")
  }

  private fun token(kind: String) = "$kind-${nextToken++}"

  companion object {
    /** The profile's own attributes, then a custom attribute of each type. */
    val DEFAULT_SCHEMA = AttributeSchema(
        version = "1",
        attributes = listOf(
            AttributeDefinition("name", "Name", Type.TEXT, is_default = true),
            AttributeDefinition("email", "Email", Type.EMAIL, is_default = true),
            AttributeDefinition("phone", "Phone", Type.PHONE, is_default = true),
            AttributeDefinition("company", "Company", Type.TEXT, is_default = true),
            AttributeDefinition("reference_id", "Reference ID", Type.TEXT, is_default = true),
            AttributeDefinition("birthday", "Birthday", Type.DATE, is_default = true),
            AttributeDefinition("address", "Address", Type.ADDRESS, is_default = true),
            AttributeDefinition("groups", "Groups", Type.ENUM, is_default = true),
            AttributeDefinition("notes", "Notes", Type.TEXT),
            AttributeDefinition("rides", "Rides a month", Type.NUMBER),
            AttributeDefinition("work_email", "Work email", Type.EMAIL),
            AttributeDefinition("work_phone", "Work phone", Type.PHONE),
            AttributeDefinition("home", "Home address", Type.ADDRESS),
            AttributeDefinition("receipts", "Paper receipts", Type.BOOLEAN),
            AttributeDefinition("member_since", "Member since", Type.DATE),
            AttributeDefinition("seat", "Preferred seat", Type.ENUM, enum_values = listOf("Front", "Back")),
            AttributeDefinition("extras", "Extras", Type.ENUM, enum_values = listOf("Child seat", "Luggage", "Pet"), allow_multiple = true)
        )
    )
  }
}
