/*
 * Builds the signature step's workflow from the payment UI graph and a context. It also builds the
 * view factory that shows the step's screen through SignatureLayoutRunner's binding.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.content.Context
import com.squareup.checkoutflow.core.signature.SignatureWorkflow
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.money.MoneyLocaleHelper
import com.squareup.text.PercentageFormatterFactory
import com.squareup.ui.buyer.actionbar.BuyerActionBarTextCreator
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.workflow.WorkflowViewFactory
import com.squareup.workflow.ui.ViewRegistry
import java.util.Locale

/**
 * The signature part of the payment UI's graph, wired by hand as RealSignatureWorkflow's binding
 * says, with the view factory of its screen.
 */
class SignatureGraph(
  app: PaymentUiGraph,
  context: Context
) {
  /**
   * One formatter instance is shared by the action-bar text creator and the workflow.
   */
  private val moneyLocaleFormatter = MoneyLocaleFormatter()

  /**
   * The currency and the locale are passed as functions rather than values, so they are not read
   * while this graph is built.
   */
  val signatureWorkflow: SignatureWorkflow = RealSignatureWorkflow(
      app.device,
      app.tutorialCore,
      MoneyLocaleHelper({ app.transaction.amountDue.currency_code }, Locale::getDefault),
      app.analytics,
      BuyerActionBarTextCreator(context, moneyLocaleFormatter),
      app.account,
      moneyLocaleFormatter,
      PercentageFormatterFactory()
  )

  val viewFactory = object : WorkflowViewFactory {
    // Registers the companion binding that inflates the layout for each SignatureScreen.
    override val viewRegistry = ViewRegistry(SignatureLayoutRunner)
  }
}
