/*
 * Builds the secure-touch objects for the payment UI from the app and point-of-sale graphs. The
 * launcher, the result runner and the view factory are each made on first use and then shared.
 * Every call to secureTouchWorkflowRunner makes a runner with a fresh workflow tree. The
 * accessibility and keypad children of that tree share the one secure-touch feature with the
 * result runner.
 */
package com.squareup.securetouch

import com.squareup.securetouch.accessibility.RestoreAccessibilitySettingsLifecycleWorker
import com.squareup.securetouch.accessibility.SecureTouchAccessibilityWorkflow
import com.squareup.securetouchkeypad.RealSecureTouchKeypadViewFactory
import com.squareup.securetouchkeypad.RealSecureTouchKeypadWorkflow
import com.squareup.securetouchkeypad.SecureTouchKeypadLayoutRunner
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.ui.main.PosGraph

/**
 * The secure-touch part of the payment UI's graph, wired by hand as SecureTouchModule and
 * SecureTouchKeypadModule bind it: each runner gets a new workflow, the rest is shared.
 */
class SecureTouchGraph(
  private val app: PaymentUiGraph,
  private val pos: PosGraph
) {
  /**
   * Made once, on first read, and ties starting PIN entry to the flow and the kept mode.
   */
  val secureTouchWorkflowLauncher: SecureTouchWorkflowLauncher by lazy {
    RealSecureTouchWorkflowLauncher(pos.flow, app.currentSecureTouchMode)
  }

  /**
   * Shared by every runner made below, so all of them feed the same result relay.
   */
  private val secureTouchWorkflowResultRunner by lazy {
    RealSecureTouchWorkflowResultRunner(app.secureTouchFeature, pos.container, app.secureTouchResultRelay)
  }

  private val secureTouchViewFactory by lazy {
    RealSecureTouchViewFactory(
        DisplayingKeypadLayoutRunner.Factory(pos.glassSpinner),
        RealSecureTouchKeypadViewFactory(SecureTouchKeypadLayoutRunner.Factory(pos.buyerLocaleOverride))
    )
  }

  /**
   * Each call builds a new runner and a new workflow; only the view factory and the result runner
   * are reused.
   */
  fun secureTouchWorkflowRunner(): SecureTouchWorkflowRunner = RealSecureTouchWorkflowRunner(
      pos.container,
      secureTouchWorkflowResultRunner,
      app.tenderInEdit,
      pos.statusBarEventManager,
      app.transaction,
      RealSecureTouchWorkflow(
          SecureTouchAccessibilityWorkflow(app.secureTouchFeature),
          RealSecureTouchKeypadWorkflow(app.secureTouchFeature),
          app.features,
          app.transaction,
          app.moneyFormatter,
          app.accessibilitySettings,
          RestoreAccessibilitySettingsLifecycleWorker(app.accessibilitySettings),
          app.headsetConnectionListener
      ),
      secureTouchViewFactory,
      SecureTouchAnalyticsLogger.Factory()
  )
}
