package com.squareup.securetouch

import com.squareup.container.PosLayering
import com.squareup.ui.main.RegisterTreeKey
import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.Screen
import mortar.MortarScope

/** PIN entry over the card reader's secure touch. */
interface SecureTouchWorkflow : Workflow<SecureTouchProps, SecureTouchResult, Map<PosLayering, Screen<*, *>>>

/** Starts PIN entry when the card reader asks for a PIN. */
interface SecureTouchWorkflowLauncher {
  fun launch(
    parentScope: RegisterTreeKey,
    secureTouchPinRequestData: SecureTouchPinRequestData
  )
}

/** The mortar service that runs [SecureTouchWorkflow]. */
interface SecureTouchWorkflowRunner {
  fun registerServices(scopeBuilder: MortarScope.Builder)

  companion object {
    val NAME: String = SecureTouchWorkflowRunner::class.java.name

    fun get(scope: MortarScope): SecureTouchWorkflowRunner = scope.getService(NAME)
  }
}
