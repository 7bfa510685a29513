/*
 * Holds the payment UI's process-wide objects, built once per Application and shared with every
 * container activity through get. The card-reader objects are wired together here. The
 * secure-touch feature feeds the event forwarding, which the simulated card reader uses along with
 * the reader hub and the EMV dip handler. PosGraph also reads that handler. Fields are created in
 * declaration order, so each may use those above it, and LoyaltyCheckInGraph is given this graph
 * last.
 */
package com.squareup.ui.main

import android.app.Application
import android.content.Context
import cardreader.SimulatedCardReader
import com.squareup.accessibility.AccessibilitySettings
import com.squareup.loyaltycheckin.LoyaltyCheckInGraph
import com.squareup.analytics.Analytics
import com.squareup.cardreader.CardReaderHub
import com.squareup.cardreader.ui.api.EmvDipScreenHandler
import com.squareup.money.MoneyFormatter
import com.squareup.payment.TenderInEdit
import com.squareup.payment.Transaction
import com.squareup.protos.common.CurrencyCode
import com.squareup.protos.common.Money
import com.squareup.securetouch.RealCurrentSecureTouchMode
import com.squareup.securetouch.RealSecureTouchEventForwarding
import com.squareup.securetouch.SecureTouchWorkflowResultRelay
import com.squareup.securetouchkeypad.RealSecureTouchFeature
import com.squareup.settings.server.Features
import com.squareup.tutorialv2.TutorialCore
import com.squareup.util.Device
import com.squareup.wavpool.swipe.HeadsetConnectionListener
import host.HostDevice
import host.TutorialLog
import server.AccountSettings
import server.AnalyticsLog
import server.CustomerDirectory
import server.FeatureFlags
import server.SignedInEmployee
import java.util.Locale

/**
 * The payment UI's process-wide objects (its AppScope), made once per application. The servers and
 * devices it talks to are the stand-ins of stubs/.
 */
class PaymentUiGraph private constructor(val application: Application) {
  val features: Features = FeatureFlags()
  val analytics: Analytics = AnalyticsLog()
  val account = AccountSettings()
  val employee = SignedInEmployee()
  val customerDirectory = CustomerDirectory()
  /**
   * The transaction starts at zero, in US dollars.
   */
  val transaction = Transaction(Money(0L, CurrencyCode.USD))
  val tenderInEdit = TenderInEdit()
  val moneyFormatter = MoneyFormatter { Locale.getDefault() }
  val accessibilitySettings = AccessibilitySettings(application)
  val headsetConnectionListener = HeadsetConnectionListener(application)
  val device: Device = HostDevice(application)
  val tutorialCore: TutorialCore = TutorialLog()

  val secureTouchFeature = RealSecureTouchFeature()
  val secureTouchEventForwarding = RealSecureTouchEventForwarding(secureTouchFeature)
  val currentSecureTouchMode = RealCurrentSecureTouchMode()
  val secureTouchResultRelay = SecureTouchWorkflowResultRelay()
  val cardReaderHub = CardReaderHub()
  val emvDipScreenHandler = EmvDipScreenHandler()
  val cardReader = SimulatedCardReader(secureTouchEventForwarding, cardReaderHub, emvDipScreenHandler)

  val loyaltyCheckIn = LoyaltyCheckInGraph(this)

  companion object {
    // The single graph cached for the current Application.
    private var graph: PaymentUiGraph? = null

    fun get(context: Context): PaymentUiGraph {
      val application = context.applicationContext as Application
      // The cached graph is reused only while the Application is the same object. A different
      // Application gets a new graph, which replaces the cached one.
      return graph?.takeIf { it.application === application }
          ?: PaymentUiGraph(application).also { graph = it }
    }
  }
}
