/*
 * Holds one container activity's objects and the sub-graphs of the payment UI's parts. Each
 * sub-graph gets the app graph and, where needed, this graph or the activity. The activity's root
 * mortar scope serves this graph. It implements the parent-component interfaces of the
 * secure-touch and customer-editor scopes, so those scopes can fetch their runners from it. Each
 * such call passes through to the matching sub-graph.
 */
package com.squareup.ui.main

import com.squareup.buyer.language.BuyerLocaleOverride
import com.squareup.crm.CrmGraph
import com.squareup.checkoutflow.core.signature.impl.SignatureGraph
import com.squareup.checkoutflow.receipt.ReceiptReaderHandler
import com.squareup.register.widgets.GlassSpinner
import com.squareup.securetouch.RealSecureTouchWorkflowRunner.SecureTouchWorkflowScope
import com.squareup.securetouch.SecureTouchGraph
import com.squareup.securetouch.SecureTouchWorkflowRunner
import com.squareup.statusbar.event.StatusBarEventManager
import com.squareup.ui.crm.edit.EditCustomerScope
import com.squareup.ui.crm.edit.EditCustomerWorkflowRunner
import flow.Flow

/**
 * The objects of one container activity (its ActivityScope), and the graphs of the payment UI's
 * parts. Workflow scopes find it in the activity's root mortar scope.
 */
class PosGraph(
  val activity: PosContainerActivity,
  val container: RealPosContainer,
  val app: PaymentUiGraph
) : SecureTouchWorkflowScope.ParentComponent, EditCustomerScope.ParentComponent {
  /**
   * Fetched from the activity on first use rather than when the graph is built.
   */
  val flow: Flow by lazy { Flow.get(activity) }
  val glassSpinner = GlassSpinner()
  val buyerLocaleOverride = BuyerLocaleOverride(activity)
  val statusBarEventManager = StatusBarEventManager(activity)

  val secureTouch = SecureTouchGraph(app, this)
  val crm = CrmGraph(app, this)
  val signature = SignatureGraph(app, activity)
  /**
   * Shares the app graph's EMV dip handler, which the simulated card reader also uses.
   */
  val receiptReaderHandler = ReceiptReaderHandler(app.emvDipScreenHandler)

  override fun secureTouchWorkflowRunner(): SecureTouchWorkflowRunner = secureTouch.secureTouchWorkflowRunner()

  override fun editCustomerWorkflowRunner(): EditCustomerWorkflowRunner = crm.editCustomerWorkflowRunner()
}
