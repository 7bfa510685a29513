/*
 * Loads the device's address book on a background worker and shows it as a card. Choosing a
 * contact or cancelling ends the workflow with the matching output. The state starts as null,
 * which makes render run the loading worker. The loaded list becomes the state, so later renders
 * no longer run the worker. The state is not kept in snapshots, so a restored workflow starts at
 * null and loads the contacts again.
 */
package com.squareup.ui.crm.edit.contactbook

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.toPosLayer
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.Worker
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.legacy.asLegacyScreen
import javax.inject.Inject

/** A contact of the device's address book; a field it lacks is empty. */
data class ContactData(
  val name: String,
  val phone: String,
  val email: String
)

/**
 * What the parent gets when the card ends: the chosen contact, or a cancel.
 */
sealed class ContactBookOutput {
  data class ContactBookSelected(val contactData: ContactData) : ContactBookOutput()
  object ContactBookCanceled : ContactBookOutput()
}

/** The address book's contacts, null while they load. */
data class ContactBookScreen(
  val contacts: List<ContactData>?,
  val onContactSelected: (ContactData) -> Unit,
  val onCancel: () -> Unit
) : V2Screen

/** Picks a contact from the device's address book. The state is the contacts, once loaded. */
class ContactBookWorkflow @Inject constructor(
  private val contentResolver: ContentResolver
) : StatefulWorkflow<Unit, List<ContactData>?, ContactBookOutput, Map<PosLayering, Screen<*, *>>>() {
  override fun initialState(props: Unit, snapshot: Snapshot?): List<ContactData>? = null

  override fun render(
    props: Unit,
    state: List<ContactData>?,
    context: RenderContext<List<ContactData>?, ContactBookOutput>
  ): Map<PosLayering, Screen<*, *>> {
    if (state == null) {
      // Run only while the state is null; the loaded list then replaces the state.
      context.runningWorker(Worker.from { loadContacts() }) { action { nextState = it } }
    }
    return ContactBookScreen(
        contacts = state,
        onContactSelected = { context.actionSink.send(action { setOutput(ContactBookOutput.ContactBookSelected(it)) }) },
        onCancel = { context.actionSink.send(action { setOutput(ContactBookOutput.ContactBookCanceled) }) }
    ).asLegacyScreen().toPosLayer(CARD_OVER_SHEET)
  }

  /** Each contact's name, first phone number and first email address, by name. */
  private fun loadContacts(): List<ContactData> {
    // Keyed by contact id and kept in first-seen order, because the Data table has one row per
    // name, phone number or email of a contact.
    val contacts = linkedMapOf<Long, ContactData>()
    // Reads three columns, in the order the indexes below use: 0 contact id, 1 mime type, 2 value.
    // A null cursor leaves the list empty.
    contentResolver.query(Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1), null, null, null)?.use {
      while (it.moveToNext()) {
        // The first row of a contact creates it with every field empty.
        val contact = contacts.getOrPut(it.getLong(0)) { ContactData("", "", "") }
        val value = it.getString(2).orEmpty()
        // A name row always overwrites the name, so the last name row wins. Phone and email keep
        // the first value seen; with two phone rows, the earlier row's number stays.
        contacts[it.getLong(0)] = when (it.getString(1)) {
          StructuredName.CONTENT_ITEM_TYPE -> contact.copy(name = value)
          Phone.CONTENT_ITEM_TYPE -> if (contact.phone.isEmpty()) contact.copy(phone = value) else contact
          Email.CONTENT_ITEM_TYPE -> if (contact.email.isEmpty()) contact.copy(email = value) else contact
          else -> contact
        }
      }
    }
    // Sorted by name. Contacts without a name row have an empty name and sort first.
    return contacts.values.sortedBy { it.name }
  }

  override fun snapshotState(state: List<ContactData>?): Snapshot = Snapshot.EMPTY
}
