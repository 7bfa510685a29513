package com.squareup.loyaltycheckin

import buyerdisplay.BuyerDisplay
import com.squareup.loyalty.LoyaltyServiceHelper
import com.squareup.loyalty.PointsTermsFormatter
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.util.Res
import server.LoyaltyServer

/**
 * The loyalty check-in part of the payment UI's graph, wired by hand. The loyalty server (which also
 * holds the program's settings) and the buyer-facing display are the stand-ins of stubs/.
 */
class LoyaltyCheckInGraph(app: PaymentUiGraph) {
  val loyaltyServer = LoyaltyServer()
  val buyerDisplay = BuyerDisplay()

  val frontOfTransactionCheckInWorkflow: FrontOfTransactionCheckInWorkflow by lazy {
    val res = Res(app.application.resources)
    val loyaltyServiceHelper = LoyaltyServiceHelper(loyaltyServer)
    val pointsTermsFormatter = PointsTermsFormatter(res, loyaltyServer)
    FrontOfTransactionCheckInWorkflow(
        RewardCarouselWorkflow(
            loyaltyServiceHelper, buyerDisplay, pointsTermsFormatter, res, app.analytics, app.features
        ),
        loyaltyServiceHelper,
        buyerDisplay,
        loyaltyServer,
        res,
        app.analytics,
        pointsTermsFormatter
    )
  }
}
