// Stand-in for the payment flow, which is not in this project: it runs the payment UI's steps in
// the container activity and takes their outputs.
package host

import com.squareup.checkoutflow.core.signature.SignatureOutput
import com.squareup.checkoutflow.core.signature.SignatureProps
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.WorkflowTreeKey
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PosContainerActivity
import com.squareup.workflow.launchWorkflowIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Renders the signature step with [props] on the card layer over [HomeScreen] and hands its
 * outputs to [onOutput], until the scope returned is cancelled.
 */
fun PosContainerActivity.showSignature(
  props: SignatureProps,
  onOutput: (SignatureOutput) -> Unit
): CoroutineScope {
  val scope = CoroutineScope(Dispatchers.Main.immediate)
  val signature = graph.signature
  launchWorkflowIn(scope, signature.signatureWorkflow, flowOf(props)) { session ->
    session.renderingsAndSnapshots
        .onEach {
          val screens = mapOf(CARD_OVER_SHEET to it.rendering)
          graph.container.pushStack(WorkflowTreeKey(HomeScreen, screens, signature.viewFactory))
        }
        .launchIn(this)
    session.outputs.onEach { onOutput(it) }.launchIn(this)
  }
  return scope
}
