package com.squareup.permissionworkflow

import com.squareup.permissions.PasscodeEmployeeManagement
import com.squareup.permissions.Permission
import com.squareup.workflow.RenderContext
import com.squareup.workflow.StatelessWorkflow
import com.squareup.workflow.Worker
import com.squareup.workflow.action
import javax.inject.Inject

sealed class PermissionRequestInput {
  /** Access that the signed-in employee has or has not, with nothing to ask. */
  data class ImplicitAccess(val permission: Permission) : PermissionRequestInput()
}

sealed class PermissionRequestOutput {
  object Cancelled : PermissionRequestOutput()
  object Success : PermissionRequestOutput()
}

/**
 * Checks a permission of the signed-in employee. It has no screen of its own, as its callers show
 * none: it ends with Success, or with Cancelled when the employee lacks the permission.
 */
class PermissionWorkflow @Inject constructor(
  private val employeeManagement: PasscodeEmployeeManagement
) : StatelessWorkflow<PermissionRequestInput, PermissionRequestOutput, Unit>() {
  override fun render(
    props: PermissionRequestInput,
    context: RenderContext<Nothing, PermissionRequestOutput>
  ) {
    val permission = (props as PermissionRequestInput.ImplicitAccess).permission
    context.runningWorker(Worker.from { employeeManagement.hasPermission(permission) }, permission.name) { granted ->
      action { setOutput(if (granted) PermissionRequestOutput.Success else PermissionRequestOutput.Cancelled) }
    }
  }
}
