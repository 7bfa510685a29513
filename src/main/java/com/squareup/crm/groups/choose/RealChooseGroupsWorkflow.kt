/*
 * Lets the user pick customer groups from a list and emits the chosen groups when the list is
 * closed. State is first restored from a non-empty snapshot, or else built from the props. `phase`
 * decides what render shows: an optional permission check first, then the checkbox list, and an
 * edit-group child while a new group is being created. Every action edits the shared `groups`,
 * `selectedGroupsTokens` and `phase` fields through copies of `nextState`.
 */
package com.squareup.crm.groups.choose

import android.os.Parcel
import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.toPosLayer
import com.squareup.container.toSnapshot
import com.squareup.crm.groups.choose.ChooseGroupsOutput.GroupsSelected
import com.squareup.crm.groups.choose.ChooseGroupsOutput.PermissionDenied
import com.squareup.crm.groups.choose.ChooseGroupsRendering.RowData
import com.squareup.crm.groups.choose.ChooseGroupsState.WorkflowPhase.CheckingPermission
import com.squareup.crm.groups.choose.ChooseGroupsState.WorkflowPhase.CreatingGroup
import com.squareup.crm.groups.choose.ChooseGroupsState.WorkflowPhase.ShowingList
import com.squareup.crm.groups.edit.EditGroupOutput
import com.squareup.crm.groups.edit.EditGroupProps
import com.squareup.crm.groups.edit.EditGroupWorkflow
import com.squareup.dagger.ActivityScope
import com.squareup.permissions.Permission
import com.squareup.permissions.Permission.CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE
import com.squareup.permissionworkflow.PermissionRequestInput
import com.squareup.permissionworkflow.PermissionRequestOutput
import com.squareup.permissionworkflow.PermissionWorkflow
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.GroupType.MANUAL_GROUP
import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature.CRM_GRANULAR_PERMISSIONS_V1
import com.squareup.ui.resources.FixedText
import javax.inject.Inject
import com.squareup.anvil.annotations.ContributesBinding
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.WorkflowAction
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.asLegacyScreen

@ContributesBinding(ActivityScope::class, boundType = ChooseGroupsWorkflow::class)
class RealChooseGroupsWorkflow @Inject constructor(
  private val editGroupWorkflow: EditGroupWorkflow,
  private val permissionWorkflow: PermissionWorkflow,
  private val features: Features
) : StatefulWorkflow<ChooseGroupsProps, ChooseGroupsState, ChooseGroupsOutput, Map<PosLayering, Screen<*, *>>>(),
  ChooseGroupsWorkflow {

  companion object {
    const val CHECKING_PERMISSION_WORKFLOW_KEY = "checking-permission"
  }

  override fun initialState(
    props: ChooseGroupsProps,
    snapshot: Snapshot?
  ): ChooseGroupsState =
    snapshot?.bytes?.takeIf { it.size > 0 }?.let {
      // Restoring keeps the phase, groups and selection from the snapshot and ignores the props.
      // An empty or missing snapshot falls through to a fresh state.
      val parcel = Parcel.obtain()
      val bytes = it.toByteArray()
      parcel.unmarshall(bytes, 0, bytes.size)
      // `unmarshall` leaves the read position at the end of the data, so it must be reset before
      // reading, or the read would find nothing.
      parcel.setDataPosition(0)
      // The `!!` throws if the bytes hold no parcelable.
      val restoredState = parcel.readParcelable<ChooseGroupsState>(Snapshot::class.java.classLoader)!!
      parcel.recycle()
      // The fresh state keeps only MANUAL_GROUP groups, sorted by display name. For example,
      // manual B, a non-manual A and manual C give [B, C]. The feature flag decides whether a
      // permission check comes before the list.
      restoredState // always show in the same phase in which process was killed
    } ?: ChooseGroupsState(
      groups = props.groups.filter { it.group_type == MANUAL_GROUP }
        .sortedBy { it.display_name },
      selectedGroupsTokens = props.selectedGroupsTokens,
      phase = if (features.isEnabled(CRM_GRANULAR_PERMISSIONS_V1)) {
        CheckingPermission(CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE)
      } else ShowingList
    )

  override fun snapshotState(state: ChooseGroupsState): Snapshot = state.toSnapshot()

  override fun render(
    props: ChooseGroupsProps,
    state: ChooseGroupsState,
    context: RenderContext<ChooseGroupsState, in ChooseGroupsOutput>
  ): Map<PosLayering, Screen<*, *>> {
    return when (state.phase) {
      is CheckingPermission -> {
        // The permission child is the only thing rendered in this phase. This workflow contributes
        // an empty layer map, so it shows nothing of its own until the child answers.
        context.renderChild(
          permissionWorkflow,
          PermissionRequestInput.ImplicitAccess(state.phase.permission),
          key = CHECKING_PERMISSION_WORKFLOW_KEY,
          handler = {
            when (it) {
              // Cancelling emits PermissionDenied and leaves the phase unchanged, while Success
              // moves on to the list.
              PermissionRequestOutput.Cancelled -> denyPermissionAction(state.phase.permission)
              is PermissionRequestOutput.Success -> showListAction
            }
          }
        )
        emptyMap()
      }
      CreatingGroup -> {
        context.renderChild(
          editGroupWorkflow,
          EditGroupProps(),
          handler = {
            when (it) {
              // Closing the editor goes back to the list with no changes. Saving adds the new
              // group through `addGroupAction`.
              EditGroupOutput.Close -> showListAction
              is EditGroupOutput.Save -> addGroupAction(it.group)
            }
          }
        )
      }
      ShowingList -> {
        // A row is checked when its token is among the selected tokens. Its callbacks only send
        // actions, so every change is made in those actions and not here.
        ChooseGroupsRendering(
          rows = state.groups.map {
            RowData(
              text = FixedText(it.display_name),
              checked = it.group_token in state.selectedGroupsTokens,
              onCheckChanged = { check ->
                context.actionSink.send(updateCheckedStateAction(it.group_token, check))
              }
            )
          },
          onCreateGroupClick = {
            context.actionSink.send(showCreateGroupAction)
          },
          onClose = {
            context.actionSink.send(closeAction)
          }
        ).asLegacyScreen().toPosLayer(CARD_OVER_SHEET)
      }
    }
  }

  /**
   * A true value adds the token to the selection and a false value removes it.
   */
  internal fun updateCheckedStateAction(groupToken: String, checked: Boolean): WorkflowAction<ChooseGroupsState, ChooseGroupsOutput> = action {
    nextState = nextState.copy(
      selectedGroupsTokens = when (checked) {
        true -> nextState.selectedGroupsTokens + groupToken
        false -> nextState.selectedGroupsTokens - groupToken
      }
    )
  }

  private val showCreateGroupAction = action {
    nextState = nextState.copy(phase = CreatingGroup)
  }

  /**
   * The new group is added without the MANUAL_GROUP filter, re-sorted into the list by display
   * name and selected automatically. Then the list is shown again.
   */
  private fun addGroupAction(group: Group) = action {
    nextState = nextState.copy(
      groups = (nextState.groups + group).sortedBy { it.display_name },
      selectedGroupsTokens = nextState.selectedGroupsTokens + group.group_token,
      phase = ShowingList
    )
  }

  private val showListAction = action {
    nextState = nextState.copy(phase = ShowingList)
  }

  /**
   * Only emits output. The state and phase stay as they are.
   */
  private fun denyPermissionAction(permission: Permission) = action {
    setOutput(PermissionDenied(permission))
  }

  private val closeAction = action {
    // The output follows the order of `groups`, which is sorted by display name, not the order of
    // selection. Selected tokens that match no group are dropped.
    setOutput(GroupsSelected(nextState.groups.filter { nextState.selectedGroupsTokens.contains(it.group_token) }))
  }
}
