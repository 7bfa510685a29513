/*
 * Drives the signature screen in a Robolectric activity through showSignature with a 25.00 dollar
 * amount. The tests check the outputs it emits, its views' texts and visibility, and what the
 * tutorial and analytics logs recorded. Each show replaces the screen with new props while the
 * outputs list keeps growing, so assertions read either the last output or the whole list. Taps
 * and strokes are real touch events, and idle lets the main looper settle after each step.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.squareup.analytics.RegisterTapName.TIP_CUSTOM_AMOUNT
import com.squareup.analytics.RegisterTapName.TIP_SELECTED_AMOUNT
import com.squareup.checkoutflow.core.signature.SignatureOutput
import com.squareup.checkoutflow.core.signature.SignatureOutput.ClearSignature
import com.squareup.checkoutflow.core.signature.SignatureOutput.ClearTip
import com.squareup.checkoutflow.core.signature.SignatureOutput.ExitSignature
import com.squareup.checkoutflow.core.signature.SignatureOutput.SetSignature
import com.squareup.checkoutflow.core.signature.SignatureOutput.SetTip
import com.squareup.checkoutflow.core.signature.SignatureOutput.SubmitSignature
import com.squareup.checkoutflow.core.signature.SignatureOutput.SubmitSignature.TipOnSigSelection
import com.squareup.checkoutflow.core.signature.SignatureProps
import com.squareup.checkoutflow.core.signature.SignatureProps.CustomTipConfig
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig.NoTipSelectionOnSig
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig.ShowTipSelectionOnSig
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.AutoGratuity.NoAutoGratuity
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.PaymentInfo.TipSelection
import com.squareup.idle
import com.squareup.protos.common.CurrencyCode.USD
import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption
import com.squareup.sdk.reader.api.R
import com.squareup.signature.SignatureAsJson
import com.squareup.tap
import com.squareup.ui.main.PosContainerActivity
import com.squareup.util.Percentage
import host.TutorialLog
import host.showSignature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.AnalyticsLog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SignatureTest {
  private val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
  private val app = activity.graph.app
  private val outputs = mutableListOf<SignatureOutput>()
  /**
   * Two choices: 3.75 with its 15 percent, which is labelled as a percentage, and 5.00 with no
   * percentage, which is labelled as an amount. Custom tips are on.
   */
  private val tips = ShowTipSelectionOnSig(listOf(TipOption(usd(375), 15.0), TipOption(usd(500), null)), CustomTipConfig(true))

  @Test fun tipAndStroke_submitTheSignatureWithThatTip() {
    show()
    assertEquals(listOf("15%", "$5"), tipButtons().map { it.text.toString() })
    activity.tap(tipButtons()[0])
    // 25.00 plus the 3.75 tip gives 28.75.
    assertEquals("$28.75", text(R.id.signature_title))
    assertEquals("$25.00 + $3.75 tip", text(R.id.signature_subtitle))
    stroke()
    tap(R.id.signature_done)

    // The stroke from stroke(), with down at (10,20) and up at (60,40), as JSON points.
    val signature = SignatureAsJson("[[[10,20],[60,40]]]")
    val tip = TipOnSigSelection(usd(375), Percentage(15.0))
    // Picking a tip emits SetTip at once, the stroke emits SetSignature, and done submits both
    // together.
    assertEquals(listOf(SetTip(usd(375), Percentage(15.0)), SetSignature(signature), SubmitSignature(signature, tip)), outputs)
    assertFalse(view(R.id.signature_pad).isShown)
    assertEquals(listOf("Shown SignScreen"), (app.tutorialCore as TutorialLog).posted)
    assertEquals(listOf<Any>(TIP_SELECTED_AMOUNT), (app.analytics as AnalyticsLog).logged)
  }

  @Test fun customTip_isReadAsMoneyWithItsRate_unreadableTextClearsTheTip() {
    show()
    customTip("$5.00")
    // A 5.00 tip on 25.00 is a 20 percent rate, so the custom tip carries Percentage(20.0).
    assertEquals(SetTip(usd(500), Percentage(20.0)), outputs.last())
    assertEquals("$30.00", text(R.id.signature_title))
    customTip("five")
    // Text that can't be read as money clears the tip, and the title drops back to 25.00.
    assertEquals(ClearTip, outputs.last())
    assertEquals("$25.00", text(R.id.signature_title))
    assertEquals(listOf<Any>(TIP_CUSTOM_AMOUNT), (app.analytics as AnalyticsLog).logged)
  }

  @Test fun customerPresent_mustSignBeforeDone_absentCustomerNeedNot() {
    show()
    // With the customer present, done stays disabled and clear stays hidden until the pad has a
    // stroke.
    assertFalse(view(R.id.signature_done).isEnabled)
    assertEquals(View.GONE, view(R.id.signature_clear).visibility)
    stroke()
    assertTrue(view(R.id.signature_done).isEnabled)
    tap(R.id.signature_clear)
    assertEquals(ClearSignature, outputs.last())
    assertFalse(view(R.id.signature_done).isEnabled)

    show(customerPresent = false)
    tap(R.id.signature_done)
    // Without the customer, done submits with no signature and no tip, and the pad stays on
    // screen.
    assertEquals(SubmitSignature(null, null), outputs.last())
    assertTrue(view(R.id.signature_pad).isShown)
  }

  @Test fun noTipChoices_cancelOnlyWhereTheFlowMayRetreat() {
    // A fixed 3.00 tip hides the tip choices but still counts in the texts: 25.00 plus 3.00 gives
    // 28.00.
    show(NoTipSelectionOnSig(canRetreat = true, TipSelection.HasTip(usd(300))))
    assertEquals(View.GONE, view(R.id.signature_tipping).visibility)
    assertEquals("$28.00", text(R.id.signature_title))
    assertEquals("$25.00 + $3.00 tip", text(R.id.signature_subtitle))
    tap(R.id.signature_cancel)
    assertEquals(ExitSignature(true), outputs.last())

    show(NoTipSelectionOnSig(canRetreat = false, TipSelection.NoTip))
    assertEquals(View.GONE, view(R.id.signature_cancel).visibility)
    // With no tip and no retreat, both cancel and the subtitle are gone.
    assertEquals(View.GONE, view(R.id.signature_subtitle).visibility)
  }

  @Test fun addATip_isAskedOnALargeTabletOnly() {
    show()
    assertEquals(View.GONE, view(R.id.signature_subtitle).visibility)
    // From here on, the resource qualifiers include a smallest width of 720dp.
    RuntimeEnvironment.setQualifiers("+sw720dp")
    show(NoTipSelectionOnSig(canRetreat = false, TipSelection.NoTip))
    assertEquals(View.GONE, view(R.id.signature_subtitle).visibility)
    show()
    // The subtitle asks for a tip only on the wide screen and only when tip choices are shown.
    assertEquals("Add a tip", text(R.id.signature_subtitle))
  }

  private fun show(config: TipOnSigConfig = tips, customerPresent: Boolean = true) {
    // Each output is appended to the shared list, and idle lets the new screen settle before the
    // test reads it.
    activity.showSignature(SignatureProps(config, NoAutoGratuity, Locale.US, customerPresent, "I agree", usd(2500))) {
      outputs += it
    }
    idle()
  }

  private fun stroke() {
    val pad = view(R.id.signature_pad)
    // One down event and one up event, both with zero times, draw a single stroke in the pad's own
    // coordinates.
    for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 20f), Triple(MotionEvent.ACTION_UP, 60f, 40f))) {
      pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }
    idle()
  }

  private fun customTip(text: String) {
    (view(R.id.signature_custom_tip) as TextView).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
    idle()
  }

  /**
   * The options row's children, in order, read as text views for their labels.
   */
  private fun tipButtons() = (view(R.id.signature_tip_options) as ViewGroup).let { row -> List(row.childCount) { row.getChildAt(it) as TextView } }

  /**
   * Money counts cents, so usd(2500) is 25.00.
   */
  private fun usd(cents: Long) = Money(cents, USD)

  private fun tap(id: Int) = activity.tap(view(id))

  private fun text(id: Int) = (view(id) as TextView).text.toString()

  /**
   * Fails at once if no view with this id is in the activity.
   */
  private fun view(id: Int): View = checkNotNull(activity.findViewById(id))
}
