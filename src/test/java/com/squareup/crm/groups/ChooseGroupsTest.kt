/*
 * Exercises the customer groups chooser inside the full POS activity under Robolectric. The fake
 * customer directory is seeded with two manual groups and one audience group. openGroups edits a
 * contact already in Airport and taps the Groups row. Assertions read the chooser's recycler rows
 * as name-and-checked pairs, the editor's Groups row text, and the contact saved to the directory.
 * One test round-trips the workflow state through its snapshot without any UI.
 */
package com.squareup.crm.groups

import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.analytics.Analytics
import com.squareup.crm.groups.choose.ChooseGroupsProps
import com.squareup.crm.groups.choose.ChooseGroupsState
import com.squareup.crm.groups.choose.ChooseGroupsState.WorkflowPhase.CreatingGroup
import com.squareup.crm.groups.choose.RealChooseGroupsWorkflow
import com.squareup.find
import com.squareup.idle
import com.squareup.noho.NohoActionBar
import com.squareup.permissions.Permission.CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.GroupType.AUDIENCE_GROUP
import com.squareup.protos.client.rolodex.GroupType.MANUAL_GROUP
import com.squareup.protos.client.rolodex.Profile
import com.squareup.sdk.reader.api.R
import com.squareup.settings.server.Features.Feature.CRM_GRANULAR_PERMISSIONS_V1
import com.squareup.tap
import com.squareup.text
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PosContainerActivity
import com.squareup.updatecustomerapi.UpdateCustomerEventLogger
import com.squareup.updatecustomerapi.UpdateCustomerFlow
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_AT_LEAST_ONE_FIELD
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type.EDIT
import kotlinx.android.parcel.Parcelize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.FeatureFlags

/** The groups chooser, as the customer editor opens it from its groups row. */
@RunWith(RobolectricTestRunner::class)
class ChooseGroupsTest {
  /**
   * Parcelable result key that openGroups hands to the update-customer flow.
   */
  @Parcelize object Key : UpdateCustomerFlow.UpdateCustomerResultKey

  private val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
  private val app = activity.graph.app
  private val regulars = Group("g-regulars", "Regulars", MANUAL_GROUP)
  private val airport = Group("g-airport", "Airport", MANUAL_GROUP)

  init {
    // The audience group never appears among the rows, so the chooser lists only manual groups,
    // sorted by name with Airport before Regulars.
    app.customerDirectory.groups += listOf(regulars, airport, Group("g-big", "Big spenders", AUDIENCE_GROUP))
  }

  @Test fun listsManualGroupsByName_createsAGroupChecked_andClosesWithTheCheckedInListOrder() {
    openGroups()
    // Airport starts checked because the edited contact already belongs to it.
    assertEquals(listOf("Airport" to true, "Regulars" to false), rows())
    activity.tap(activity.text("Airport"))
    activity.tap(activity.text("Regulars"))
    activity.tap(activity.findViewById(R.id.create_group_button))
    activity.findViewById<android.widget.EditText>(R.id.crm_group_name).setText("VIP")
    activity.tap(activity.findViewById(R.id.crm_group_save))

    // single fails unless the save created exactly one group named VIP.
    val vip = app.customerDirectory.groups.single { it.display_name == "VIP" }
    // The new group takes its place in name order and starts checked, while the earlier taps that
    // flipped Airport and Regulars are kept.
    assertEquals(listOf("Airport" to false, "Regulars" to true, "VIP" to true), rows())
    activity.tap(upButton())
    // The Groups row joins the checked groups with commas, in the chooser's list order, under its
    // label.
    assertEquals("Groups\nRegulars, VIP", activity.text("Groups").text.toString())
    activity.tap(activity.findViewById(R.id.crm_edit_customer_save))
    // Saving stores the checked groups on the only contact in that same order.
    assertEquals(listOf(regulars, vip), app.customerDirectory.contacts.values.single().group)
  }

  @Test fun withGranularPermissions_theListNeedsAddAndRemove() {
    (app.features as FeatureFlags).set(CRM_GRANULAR_PERMISSIONS_V1, true)
    // With the flag on and the add-and-remove permission missing, tapping the row in openGroups
    // leaves the editor on screen, as the row text assertion shows. Once the permission is
    // granted, the same tap opens the chooser.
    app.employee.permissions -= CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE
    openGroups()
    assertEquals("Groups\nAirport", activity.text("Groups").text.toString())

    app.employee.permissions += CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE
    activity.tap(activity.text("Groups"))
    assertEquals(listOf("Airport" to true, "Regulars" to false), rows())
  }

  @Test fun closingTheGroupEditor_leavesTheListAsItWas() {
    openGroups()
    activity.tap(activity.findViewById(R.id.create_group_button))
    activity.tap(upButton())
    // Backing out of the new-group editor changes no check marks and creates nothing; the
    // directory still holds only its three seeded groups.
    assertEquals(listOf("Airport" to true, "Regulars" to false), rows())
    assertEquals(3, app.customerDirectory.groups.size)
  }

  @Test fun aSnapshot_restoresTheStateInItsPhase() {
    val workflow = activity.graph.crm.chooseGroupsWorkflow() as RealChooseGroupsWorkflow
    val state = ChooseGroupsState(listOf(airport, regulars), setOf(regulars.group_token), CreatingGroup)
    // The props passed here are empty, yet the restored state equals the one snapshotted,
    // including its CreatingGroup phase. So the snapshot alone supplies the groups, the checked
    // tokens and the phase.
    assertEquals(state, workflow.initialState(ChooseGroupsProps(emptyList(), emptySet()), workflow.snapshotState(state)))
  }

  /** Edits a customer in Airport, and opens the groups chooser. */
  private fun openGroups() {
    activity.graph.crm.updateCustomerFlow.showFirstScreen(
        HomeScreen, Key, EDIT, REQUIRE_AT_LEAST_ONE_FIELD, null,
        Contact(contact_token = "c", profile = Profile(given_name = "Ada"), group = listOf(airport)),
        object : UpdateCustomerEventLogger {
          override fun logEvents(analytics: Analytics) = Unit
        })
    // Runs the main looper's queued work so the editor is on screen before the Groups row is
    // looked up.
    idle()
    activity.tap(activity.text("Groups"))
  }

  private fun rows(): List<Pair<String, Boolean>> {
    val list = activity.findViewById<RecyclerView>(R.id.groups_recycler)
    // Only rows the recycler has laid out as children are read, and each must be a CheckedTextView
    // or the cast fails.
    return (0 until list.childCount).map { (list.getChildAt(it) as CheckedTextView).run { text.toString() to isChecked } }
  }

  /**
   * The action bar's first child is taken as its up button.
   */
  private fun upButton() = (activity.find { it is NohoActionBar } as NohoActionBar).getChildAt(0)
}
