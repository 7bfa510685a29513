package com.squareup.ui.crm.edit

import com.squareup.container.BootstrapTreeKey
import com.squareup.container.ContainerTreeKey
import com.squareup.container.PosLayering
import com.squareup.dagger.Components
import com.squareup.ui.main.RegisterTreeKey
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Result
import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.Screen
import mortar.MortarScope

/** Creates or edits a customer. */
interface EditCustomerWorkflow : Workflow<EditCustomerProps, EditCustomerOutput, Map<PosLayering, Screen<*, *>>>

/** The mortar service that runs [EditCustomerWorkflow]. */
interface EditCustomerWorkflowRunner {
  fun registerServices(scopeBuilder: MortarScope.Builder)

  fun start(initialProps: EditCustomerProps)

  companion object {
    const val NAME = "com.squareup.ui.crm.edit.EditCustomerWorkflowRunner"

    fun get(scope: MortarScope): EditCustomerWorkflowRunner = scope.getService(NAME)
  }
}

/** The customer editor's scope, where its runner is registered. */
class EditCustomerScope(override val parentKey: RegisterTreeKey) : ContainerTreeKey() {
  override fun buildScope(parentScope: MortarScope): MortarScope.Builder {
    val scope = super.buildScope(parentScope)
    Components.component(parentScope, ParentComponent::class.java).editCustomerWorkflowRunner().registerServices(scope)
    return scope
  }

  interface ParentComponent {
    fun editCustomerWorkflowRunner(): EditCustomerWorkflowRunner
  }
}

/**
 * Starts the customer editor under [parentKey], and hands its end to the caller as the flow's
 * [Result], with the caller's result key.
 */
class EditCustomerBootstrapScreen(
  parentKey: RegisterTreeKey,
  private val props: EditCustomerProps,
  private val workflowStarter: RealEditCustomerFlow
) : BootstrapTreeKey() {
  override val parentKey = EditCustomerScope(parentKey)

  override fun doRegister(scope: MortarScope) {
    val runner = EditCustomerWorkflowRunner.get(scope) as RealEditCustomerWorkflowRunner
    // Taken once, and not ended with the scope: the runner leaves the scope on this same result.
    runner.onResult()
        .take(1)
        .subscribe {
          val contact = (it as? EditCustomerOutput.EditCustomerSaved)?.contact
          workflowStarter.emitResult(Result(props.updateCustomerResultKey, contact))
        }
    runner.start(props)
  }
}
