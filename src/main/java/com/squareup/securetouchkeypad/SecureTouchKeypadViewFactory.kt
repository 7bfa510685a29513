/*
 * Exposes a registry holding the single binding of the keypad layout runner factory, which the
 * secure-touch view factory adds to its own registry.
 */
package com.squareup.securetouchkeypad

import com.squareup.workflow.WorkflowViewFactory
import com.squareup.workflow.ui.ViewRegistry
import javax.inject.Inject

/** Builds the view of the keypad screen. */
interface SecureTouchKeypadViewFactory : WorkflowViewFactory

class RealSecureTouchKeypadViewFactory @Inject constructor(
  layoutRunnerFactory: SecureTouchKeypadLayoutRunner.Factory
) : SecureTouchKeypadViewFactory {
  override val viewRegistry: ViewRegistry = ViewRegistry(layoutRunnerFactory.binding)
}
