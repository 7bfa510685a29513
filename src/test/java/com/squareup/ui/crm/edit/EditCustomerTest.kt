/*
 * Exercises the update-customer flow inside the POS activity. Each test opens the flow through
 * showFirstScreen with a flow type, a validation rule and a starting contact, types into fields
 * found by label, and saves. Checks read the fake directory's stored contacts and schema, the save
 * button's enabled state, and the flow's results observer. Helpers open the flow, save after
 * idling, close it through the ✕ text, and pick a birthday through the date dialog.
 */
package com.squareup.ui.crm.edit

import android.Manifest
import android.widget.CheckBox
import android.widget.DatePicker
import com.squareup.analytics.Analytics
import com.squareup.field
import com.squareup.idle
import com.squareup.protos.client.rolodex.AttributeDefinition
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Profile
import com.squareup.sdk.reader.api.R
import com.squareup.tap
import com.squareup.text
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PosContainerActivity
import com.squareup.updatecustomerapi.UpdateCustomerEventLogger
import com.squareup.updatecustomerapi.UpdateCustomerFlow
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_AT_LEAST_ONE_FIELD
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_FIRST_LAST_EMAIL
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type.CREATE
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type.EDIT
import addressbook.DeviceAddressBook
import kotlinx.android.parcel.Parcelize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditCustomerTest {
  /**
   * Parcelable result key; each Result the flow emits carries it back.
   */
  @Parcelize object Key : UpdateCustomerFlow.UpdateCustomerResultKey

  private val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
  private val directory = activity.graph.app.customerDirectory
  /**
   * Subscribed before any screen opens, so it sees every result, including those from screens
   * closed with ✕.
   */
  private val results = activity.graph.crm.updateCustomerFlow.results().test()

  @Test fun createCustomer_savesItInTheDirectory_andTheCallerGetsIt() {
    open()
    activity.field("First name").setText("Ada")
    activity.field("Last name").setText("Lovelace")
    activity.field("Email address").setText("ada@example.com")
    tapSave()

    // A create leaves exactly one contact in the directory.
    val saved = directory.contacts.values.single()
    assertEquals(Profile(given_name = "Ada", surname = "Lovelace", email_address = "ada@example.com"), saved.profile)
    // The caller's result pairs the key given to showFirstScreen with the contact as stored.
    results.assertValues(UpdateCustomerFlow.Result(Key, saved))
  }

  @Test fun saveIsEnabledByTheValidationRules() {
    val names = listOf("First name", "Last name")
    // With first name, last name and phone filled, the rule that needs email keeps save disabled,
    // while the rule that accepts email or phone enables it. A last name alone is enough when any
    // one field is required.
    for ((validation, fields, enabled) in listOf(
        Triple(REQUIRE_FIRST_LAST_EMAIL, names + "Phone number", false),
        Triple(REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE, names + "Phone number", true),
        Triple(REQUIRE_AT_LEAST_ONE_FIELD, listOf("Last name"), true)
    )) {
      open(validation = validation)
      // The phone field gets a number; every other field gets the same surname text.
      fields.forEach { activity.field(it).setText(if (it == "Phone number") "4155550100" else "Lovelace") }
      idle()
      assertEquals(enabled, activity.findViewById<android.view.View>(R.id.crm_edit_customer_save).isEnabled)
      close()
    }
    // Each of the three closes emits a result without any save.
    results.assertValueCount(3)
  }

  @Test fun editingAContactOfANewerSchema_refreshesTheSchema_titledWithItsName() {
    open()
    close()
    // Bumping the schema to version 2 adds a text attribute. A contact marked with version 2 can
    // show that field only if the editor loads the newer schema.
    directory.schema = directory.schema.copy(
        version = "2", attributes = directory.schema.attributes + AttributeDefinition("cab", "Cab number", AttributeDefinition.Type.TEXT)
    )
    open(EDIT, REQUIRE_AT_LEAST_ONE_FIELD, Contact(contact_token = "c", schema_version = "2", profile = Profile(given_name = "Ada", surname = "Lovelace")))

    // The edit screen is titled with the contact's given name and surname.
    assertEquals("Ada Lovelace", activity.text("Ada Lovelace").text)
    activity.field("Cab number").setText("42")
    tapSave()
    // The saved contact keeps schema version 2.
    assertEquals("2", directory.contacts.getValue("c").schema_version)
  }

  @Test fun saveFailure_offersRetryAndCancel() {
    open(validation = REQUIRE_AT_LEAST_ONE_FIELD)
    activity.field("First name").setText("Ada")
    // While the directory is unreachable, the save fails and the error offers retry and cancel.
    // Retry fails again, which leaves cancel on screen.
    directory.unreachable = true
    tapSave()
    activity.tap(activity.findViewById(R.id.crm_error_retry))
    assertTrue(activity.findViewById<android.view.View>(R.id.crm_error_cancel).isShown)

    activity.tap(activity.findViewById(R.id.crm_error_cancel))
    // Cancel closes the error and returns to the editor, where a later save succeeds.
    assertFalse(activity.findViewById<android.view.View>(R.id.crm_error_cancel).isShown)
    directory.unreachable = false
    tapSave()
    assertEquals("Ada", directory.contacts.values.single().profile?.given_name)
  }

  @Test fun birthdayWithAndWithoutYear_andEnumChoices() {
    open(validation = REQUIRE_AT_LEAST_ONE_FIELD)
    pickBirthday(includeYear = false)
    // DatePicker months start at 0, so month 4 is May. Without the year, the row shows only the
    // month and day.
    assertEquals("Birthday\nMay 17", activity.text("Birthday").text.toString())
    pickBirthday(includeYear = true)
    assertEquals("Birthday\nMay 17, 1990", activity.text("Birthday").text.toString())

    activity.tap(activity.text("Preferred seat"))
    // Preferred seat applies a single choice on tap. Extras collects several choices and needs the
    // done button.
    activity.tap(activity.text("Back"))
    activity.tap(activity.text("Extras"))
    activity.tap(activity.text("Child seat"))
    activity.tap(activity.text("Pet"))
    activity.tap(activity.findViewById(R.id.crm_list_done))
    assertEquals("Extras\nChild seat, Pet", activity.text("Extras").text.toString())
    activity.field("First name").setText("Ada")
    tapSave()

    val contact = directory.contacts.values.single()
    // The stored birthday is the last pick, with its year, in year-month-day form.
    assertEquals("1990-05-17", contact.profile?.birthday)
    // The seat attribute stores the chosen option's text.
    assertEquals(listOf("Back"), contact.attributes.single { it.key == "seat" }.enum_values)
  }

  @Test fun addressBook_copiesTheFilledFieldsOnly() {
    // The address book holds one entry whose phone is empty. The contacts permission is granted
    // before the editor opens.
    DeviceAddressBook.install().add("Grace Brewster Hopper", "", "grace@example.com")
    shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
    open()
    activity.field("Phone number").setText("4155550100")
    activity.tap(activity.text("Add from address book"))
    activity.tap(activity.text("Grace Brewster Hopper"))

    // Here the entry's name is split at its last space: the words before it become the first name,
    // and the last word becomes the last name.
    assertEquals("Grace Brewster", activity.field("First name").text.toString())
    assertEquals("Hopper", activity.field("Last name").text.toString())
    assertEquals("grace@example.com", activity.field("Email address").text.toString())
    // The entry's empty phone leaves the typed number in place, shown with dashes.
    assertEquals("415-555-0100", activity.field("Phone number").text.toString())
  }

  private fun pickBirthday(includeYear: Boolean) {
    activity.tap(activity.text("Birthday"))
    activity.findViewById<DatePicker>(R.id.crm_date_picker).updateDate(1990, 4, 17)
    // Whether this box is checked when OK is tapped decides whether the year is kept.
    activity.findViewById<CheckBox>(R.id.crm_date_include_year).isChecked = includeYear
    activity.tap(activity.findViewById(R.id.crm_date_ok))
  }

  private fun open(
    type: Type = CREATE,
    validation: ContactValidationType = REQUIRE_FIRST_LAST_EMAIL,
    contact: Contact = Contact()
  ) {
    activity.graph.crm.updateCustomerFlow.showFirstScreen(HomeScreen, Key, type, validation, null, contact,
        object : UpdateCustomerEventLogger {
          override fun logEvents(analytics: Analytics) = Unit
        })
    idle()
  }

  private fun tapSave() {
    // Idles first so pending work from earlier edits runs before save is tapped.
    idle()
    activity.tap(activity.findViewById(R.id.crm_edit_customer_save))
  }

  /**
   * Closes the current screen by tapping the view whose text is ✕.
   */
  private fun close() = activity.tap(activity.text("✕"))
}
