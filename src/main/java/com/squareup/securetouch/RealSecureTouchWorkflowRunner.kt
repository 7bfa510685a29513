/*
 * Runs the secure touch workflow inside its own container scope. A bootstrap screen registers
 * under that scope, gives the props to the runner and then calls ensureWorkflow. When the runner
 * enters the scope, it pushes each screen update onto the container stack and may drop a
 * contactless smart card tender. It also keeps the status bar in fullscreen mode until the scope
 * exits and forwards workflow results to the result runner.
 */
package com.squareup.securetouch

import com.squareup.container.BootstrapTreeKey
import com.squareup.container.ContainerTreeKey
import com.squareup.container.DynamicPropsWorkflowV2Runner
import com.squareup.container.MaybePersistent
import com.squareup.container.layer.CardOverSheetScreen
import com.squareup.dagger.Components
import com.squareup.payment.TenderInEdit
import com.squareup.payment.Transaction
import com.squareup.statusbar.event.StatusBarEventManager
import com.squareup.ui.main.PosContainer
import com.squareup.ui.main.RegisterTreeKey
import javax.inject.Inject
import com.squareup.mortar.completeOnExit
import com.squareup.mortar.disposeOnExit
import mortar.MortarScope

class RealSecureTouchWorkflowRunner @Inject constructor(
  private val container: PosContainer,
  private val secureTouchWorkflowResultRunner: RealSecureTouchWorkflowResultRunner,
  private val tenderInEdit: TenderInEdit,
  private val statusBarEventManager: StatusBarEventManager,
  private val transaction: Transaction,
  override val workflow: RealSecureTouchWorkflow,
  viewFactory: RealSecureTouchViewFactory,
  analyticsFactory: SecureTouchAnalyticsLogger.Factory
) : DynamicPropsWorkflowV2Runner<SecureTouchProps, SecureTouchResult>(
    SecureTouchWorkflowRunner.NAME,
    container.nextHistory(),
    viewFactory
),
    SecureTouchWorkflowRunner {

  /**
   * One logger is created per runner, and every onInput call logs to it.
   */
  private val analytics = analyticsFactory.create()

  /**
   * doRegister calls this before ensureWorkflow, so the props are already set and the start is
   * already logged at that point.
   */
  private fun onInput(secureTouchInput: SecureTouchProps) {
    props = secureTouchInput
    analytics.logStart(secureTouchInput.pinEntryState)
  }

  override fun onEnterScope(newScope: MortarScope) {
    super.onEnterScope(newScope)

    // Screens are pushed only while this scope lives, because the subscription is disposed when
    // the scope exits.
    onUpdateScreens()
        .subscribe(container::pushStack)
        .disposeOnExit(newScope)

    // Drop a contactless smart card tender that has no tip, unless the bill already has
    // split tender payments.
    if (tenderInEdit.isEditingTender) {
      val smartCardTender = tenderInEdit.requireSmartCardTender()
      if (smartCardTender.isContactless) {
        val acceptsTips = tenderInEdit.asAcceptsTips()
        if (acceptsTips.tip == null && !transaction.hasSplitTenderBillPayment()) {
          tenderInEdit.clearSmartCardTender()
        }
      }
    }

    // completeOnExit ties fullscreen mode to this scope's lifetime, so leaving the scope ends
    // fullscreen.
    statusBarEventManager.enterFullscreenMode(newScope.completeOnExit())

    // Results go to the result runner only while this scope lives.
    onResult()
        .subscribe(secureTouchWorkflowResultRunner::onResult)
        .disposeOnExit(newScope)
  }

  class SecureTouchWorkflowScope(
    private val parentScope: RegisterTreeKey
  ) : ContainerTreeKey(), MaybePersistent {

    override val parentKey = parentScope

    override fun buildScope(parentScope: MortarScope): MortarScope.Builder {
      val scope = super.buildScope(parentScope)
      // The parent Mortar scope must hold a component that implements ParentComponent, or this
      // lookup cannot supply the runner.
      val parentComponent = Components.component(parentScope, ParentComponent::class.java)
      parentComponent.secureTouchWorkflowRunner()
          .registerServices(scope)
      return scope
    }

    interface ParentComponent {
      fun secureTouchWorkflowRunner(): SecureTouchWorkflowRunner
    }
  }

  @CardOverSheetScreen
  class SecureTouchBootstrapScreen(
    private val parentScope: RegisterTreeKey,
    private val secureTouchInput: SecureTouchProps
  ) : BootstrapTreeKey() {
    /**
     * Each read builds a new scope key from the same register parent.
     */
    override val parentKey: SecureTouchWorkflowScope
      get() = SecureTouchWorkflowScope(parentScope)

    override fun doRegister(scope: MortarScope) {
      SecureTouchWorkflowRunner.get(scope).let {
        // The cast requires the registered runner to be this concrete class, and a
        // ClassCastException is thrown otherwise.
        val secureTouchRunner = it as RealSecureTouchWorkflowRunner
        secureTouchRunner.onInput(secureTouchInput)
        secureTouchRunner.ensureWorkflow()
      }
    }
  }
}
