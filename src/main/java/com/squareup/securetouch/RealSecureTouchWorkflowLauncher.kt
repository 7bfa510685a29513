/*
 * Starts the secure touch workflow by giving Flow a calculated key whose lambda inspects the
 * current history and picks the command. Either the workflow scope already on top is reused, or a
 * new bootstrap screen is pushed.
 */
package com.squareup.securetouch

import com.squareup.container.CalculatedKey
import com.squareup.container.Command
import com.squareup.container.ContainerTreeKey
import com.squareup.ui.main.RegisterTreeKey
import javax.inject.Inject
import flow.Direction
import flow.Flow

/**
 * Implementation of [SecureTouchWorkflowLauncher] that launches the secure touch workflow
 * on [Flow]. If the workflow's scope is already on top, the history is kept as it is.
 */
class RealSecureTouchWorkflowLauncher @Inject internal constructor(
  private val flow: Flow,
  private val currentSecureTouchMode: RealCurrentSecureTouchMode
) : SecureTouchWorkflowLauncher {

  override fun launch(
    parentScope: RegisterTreeKey,
    secureTouchPinRequestData: SecureTouchPinRequestData
  ) {
    // The lambda receives the history and returns the command that Flow applies.
    flow.set(
        CalculatedKey("launchSecureTouchWorkflow") { history ->
          val topOfHistory = history.top() as ContainerTreeKey
          // The top key must be a ContainerTreeKey, or this cast throws.
          if (topOfHistory.isInScopeOf(RealSecureTouchWorkflowRunner.SecureTouchWorkflowScope::class.java)) {
            // Reapplying the unchanged history avoids stacking a second bootstrap screen over the
            // running workflow.
            Command.setHistory(history, Direction.REPLACE)
          } else {
            // Pushes the bootstrap screen under parentScope. Its props pair the request's pin
            // entry state with the secure touch mode read now.
            Command.set(
                history,
                RealSecureTouchWorkflowRunner.SecureTouchBootstrapScreen(
                    parentScope,
                    SecureTouchProps(
                        secureTouchPinRequestData.pinEntryState,
                        currentSecureTouchMode.secureTouchMode
                    )
                )
            )
          }
        }
    )
  }
}
