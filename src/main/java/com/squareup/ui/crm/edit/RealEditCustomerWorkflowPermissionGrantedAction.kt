package com.squareup.ui.crm.edit

import com.squareup.workflow.WorkflowAction

/** Once permission is granted, moves on to loading the schema. */
internal object RealEditCustomerWorkflowPermissionGrantedAction :
  (WorkflowAction.Updater<EditCustomerState, in EditCustomerOutput>) -> Unit by({
    /**
     * Only the phase changes; copy carries the rest of the state over unchanged.
     */
    it.nextState = it.nextState.copy(phase = EditCustomerState.Phase.LoadingSchema())
  })
