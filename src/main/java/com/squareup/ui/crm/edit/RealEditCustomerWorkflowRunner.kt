/*
 * Runs the edit-customer workflow inside the POS container. When it enters a Mortar scope, it
 * disables the passcode timer for that scope's life and registers the group loader. It then pushes
 * each screen update onto the container and leaves EditCustomerScope on each result.
 */
package com.squareup.ui.crm.edit

import com.squareup.container.DynamicPropsWorkflowV2Runner
import com.squareup.crm.RolodexGroupLoader
import com.squareup.permissions.PasscodeEmployeeManagement
import com.squareup.ui.main.PosContainer

import javax.inject.Inject

import com.squareup.mortar.MortarScopes
import com.squareup.mortar.subscribeWith
import mortar.MortarScope

class RealEditCustomerWorkflowRunner @Inject constructor(
  viewFactory: EditCustomerViewFactory,
  override val workflow: EditCustomerWorkflow,
  private val container: PosContainer,
  private val passcodeEmployeeManagement: PasscodeEmployeeManagement,
  private val groupLoader: RolodexGroupLoader
) : DynamicPropsWorkflowV2Runner<EditCustomerProps, EditCustomerOutput>(
    EditCustomerWorkflowRunner.NAME,
    container.nextHistory(),
    viewFactory
),
  EditCustomerWorkflowRunner {

  override fun onEnterScope(newScope: MortarScope) {
    super.onEnterScope(newScope)
    // The disable is tied to the scope's completion, so the timer is held off only while this
    // scope lives.
    passcodeEmployeeManagement.disableTimer(MortarScopes.completeOnExit(newScope))

    MortarScopes.maybeRegister(newScope, groupLoader)

    // Both subscriptions end when newScope exits.
    onUpdateScreens().subscribeWith(newScope) { container.pushStack(it) }
    onResult().subscribeWith(newScope) {
      container.goBackPast(EditCustomerScope::class.java)
    }
  }

  override fun start(initialProps: EditCustomerProps) {
    // The props must be set before ensureWorkflow, so the workflow starts with these props.
    props = initialProps
    ensureWorkflow()
  }
}
