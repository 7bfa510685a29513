/*
 * Runs the create-group flow as a small state machine: CHECKING_PERMISSION (only with granular
 * permissions on) hands off to the permission workflow, EDITING shows the editor, and SAVING shows
 * it too while an upsert runs. Name edits, Save and Close come back through the action sink; the
 * parent gets Close on cancel or close, and Save with the group the server returned.
 */
package com.squareup.crm.groups.edit

import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.toPosLayer
import com.squareup.crm.services.RolodexServiceHelper
import com.squareup.permissions.Permission.MANAGE_CUSTOMERS
import com.squareup.permissionworkflow.PermissionRequestInput
import com.squareup.permissionworkflow.PermissionRequestOutput
import com.squareup.permissionworkflow.PermissionWorkflow
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.GroupType.MANUAL_GROUP
import com.squareup.receiving.SuccessOrFailure.HandleSuccess
import com.squareup.receiving.SuccessOrFailure.ShowFailure
import com.squareup.sdk.reader.api.R
import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature.CRM_GRANULAR_PERMISSIONS_V1
import com.squareup.util.Res
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.legacy.asLegacyScreen
import com.squareup.workflow.rx2.asWorker
import javax.inject.Inject

/** The group editor: its name, and Save (enabled with a name) and Close. */
data class EditGroupScreen(
  val name: String,
  val saving: Boolean,
  val errorMessage: String?,
  val onNameChanged: (String) -> Unit,
  val onSave: () -> Unit,
  val onClose: () -> Unit
) : V2Screen

data class EditGroupState(
  val name: String,
  val phase: Phase,
  val errorMessage: String? = null
) {
  /**
   * Phases move from CHECKING_PERMISSION to EDITING, then from EDITING to SAVING on Save, and back
   * to EDITING on a failed save.
   */
  enum class Phase { CHECKING_PERMISSION, EDITING, SAVING }
}

/**
 * Edits a group's name and saves the group to the customer directory, which gives a new group its
 * token. With granular permissions on, it first checks that the employee may manage customers.
 */
class RealEditGroupWorkflow @Inject constructor(
  private val permissionWorkflow: PermissionWorkflow,
  private val features: Features,
  private val rolodex: RolodexServiceHelper,
  private val res: Res
) : StatefulWorkflow<EditGroupProps, EditGroupState, EditGroupOutput, Map<PosLayering, Screen<*, *>>>(),
  EditGroupWorkflow {

  /**
   * Every editor opens with an empty name; the snapshot is not read.
   */
  override fun initialState(
    props: EditGroupProps,
    snapshot: Snapshot?
  ) = EditGroupState(
      name = "",
      phase = if (features.isEnabled(CRM_GRANULAR_PERMISSIONS_V1)) {
        EditGroupState.Phase.CHECKING_PERMISSION
      } else {
        EditGroupState.Phase.EDITING
      }
  )

  override fun render(
    props: EditGroupProps,
    state: EditGroupState,
    context: RenderContext<EditGroupState, in EditGroupOutput>
  ): Map<PosLayering, Screen<*, *>> {
    when (state.phase) {
      EditGroupState.Phase.CHECKING_PERMISSION -> {
        // The child asks for MANAGE_CUSTOMERS; granted moves on to editing, cancelled closes the
        // whole editor.
        context.renderChild(permissionWorkflow, PermissionRequestInput.ImplicitAccess(MANAGE_CUSTOMERS)) {
          when (it) {
            is PermissionRequestOutput.Success -> action { nextState = state.copy(phase = EditGroupState.Phase.EDITING) }
            PermissionRequestOutput.Cancelled -> action { setOutput(EditGroupOutput.Close) }
          }
        }
        // No screen of this workflow is shown while the check runs.
        return emptyMap()
      }
      EditGroupState.Phase.SAVING -> {
        val group = Group("", state.name, MANUAL_GROUP)
        // The worker runs while the phase stays SAVING; a failure returns to EDITING with the name
        // kept and an error shown, so Save can be tried again.
        context.runningWorker(rolodex.upsertGroup(group).asWorker()) { response ->
          when (response) {
            is HandleSuccess -> action { setOutput(EditGroupOutput.Save(response.response.group)) }
            is ShowFailure -> action {
              nextState = state.copy(
                  phase = EditGroupState.Phase.EDITING,
                  errorMessage = res.getString(R.string.crm_group_saving_error)
              )
            }
          }
        }
      }
      EditGroupState.Phase.EDITING -> Unit
    }
    // Callbacks read nextState rather than the captured state, so a name typed before a re-render
    // isn't lost when Save is tapped; Save only changes the phase, and the next render starts the
    // worker.
    return EditGroupScreen(
        name = state.name,
        saving = state.phase == EditGroupState.Phase.SAVING,
        errorMessage = state.errorMessage,
        onNameChanged = { context.actionSink.send(action { nextState = nextState.copy(name = it) }) },
        onSave = {
          context.actionSink.send(action { nextState = nextState.copy(phase = EditGroupState.Phase.SAVING) })
        },
        onClose = { context.actionSink.send(action { setOutput(EditGroupOutput.Close) }) }
    ).asLegacyScreen().toPosLayer(CARD_OVER_SHEET)
  }

  /**
   * Nothing is saved, so a restored workflow starts again from initialState.
   */
  override fun snapshotState(state: EditGroupState): Snapshot = Snapshot.EMPTY
}
