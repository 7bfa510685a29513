/*
 * Runs when the network error screen is left. It reads the cancel state from the current
 * ShowingNetworkError phase and sends one action through the render context's sink.
 */
package com.squareup.ui.crm.edit

import shadow.com.squareup.workflow.RenderContext
import shadow.com.squareup.workflow.action

internal class RealEditCustomerWorkflowRenderErrorScreen2(
  private val workflow: RealEditCustomerWorkflow,
  private val state: EditCustomerState,
  private val context: RenderContext<EditCustomerState, EditCustomerOutput>,
  private val props: EditCustomerProps
) : () -> Unit {
  // With a cancel state an action is sent for it; otherwise the workflow closes.
  override fun invoke() {
    // The cast throws ClassCastException if the phase is anything other than ShowingNetworkError.
    val cancelState = (state.phase as EditCustomerState.Phase.ShowingNetworkError).cancelState
    if (cancelState != null) {
      // This object is handed to the error-screen action as its input.
      context.actionSink.send(workflow.action(update = RealEditCustomerWorkflowErrorScreenAction(this)))
    } else {
      context.actionSink.send(workflow.closeAction(props))
    }
  }
}
