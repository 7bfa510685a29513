// Stand-in for the payment terminal and the payment flow: runs the payment UI's example on Robolectric.
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.squareup.analytics.Analytics
import com.squareup.checkoutflow.core.signature.SignatureProps
import com.squareup.checkoutflow.core.signature.SignatureProps.CustomTipConfig
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig.ShowTipSelectionOnSig
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.AutoGratuity.NoAutoGratuity
import com.squareup.loyalty.CartRewardState
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInInput
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.Exit
import com.squareup.loyaltycheckin.REDEEMED_REWARD_AUTOCLOSE_MS
import com.squareup.loyaltycheckin.WELCOME_AUTOCLOSE_MS
import com.squareup.noho.UpIcon
import com.squareup.protos.client.loyalty.RewardTier
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.GroupType.MANUAL_GROUP
import com.squareup.protos.client.rolodex.Profile
import com.squareup.protos.common.CurrencyCode.USD
import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.PinFirstTry
import com.squareup.securetouch.SecureKey
import com.squareup.securetouch.SecureTouchPinRequestData
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.ui.main.PosContainerActivity
import com.squareup.updatecustomerapi.UpdateCustomerEventLogger
import com.squareup.updatecustomerapi.UpdateCustomerFlow
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType.REQUIRE_FIRST_LAST_EMAIL
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type.CREATE
import com.squareup.workflow1.renderWorkflowIn
import kotlinx.android.parcel.Parcelize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Stand-in for the payment terminal and for the payment flow that uses the payment UI: starts the
 * container activity under Robolectric and plays one of the flow's steps, as a user would, saving
 * screenshots to target/: PIN entry (the card reader asks for a PIN, keys are pressed on the
 * keypad), creating a customer with a new group, a sale's loyalty check-in on the buyer-facing
 * display, the buyer's signature and tip, or card reader events for the receipt screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentUiRun {
  @Test fun pinEntry() {
    val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
    val app = activity.graph.app
    app.secureTouchResultRelay.results().subscribe { println("PIN entry ended: ${it.javaClass.simpleName}") }

    app.cardReader.requestPin()
    activity.graph.secureTouch.secureTouchWorkflowLauncher.launch(HomeScreen, SecureTouchPinRequestData(PinFirstTry))
    settle()
    val keys = activity.findViewById<ViewGroup>(R.id.keypad_keys)
    for (key in listOf(SecureKey.One, SecureKey.Nine, SecureKey.Eight, SecureKey.Four)) {
      activity.tap(keys.getChildAt(5 + key.ordinal))
    }
    activity.screenshot("pin-pad.png")
    activity.tap(activity.findViewById(R.id.done_button))
  }

  @Test fun customer() {
    val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
    val app = activity.graph.app
    val flow = activity.graph.crm.updateCustomerFlow
    app.customerDirectory.upsertGroup(Group("", "Airport", MANUAL_GROUP))
    flow.results().subscribe { println("Customer editor ended: ${it.contact}") }

    flow.showFirstScreen(HomeScreen, ExampleKey, CREATE, REQUIRE_FIRST_LAST_EMAIL, null, Contact(),
        object : UpdateCustomerEventLogger {
          override fun logEvents(analytics: Analytics) = Unit
        })
    settle()
    for ((title, text) in listOf("First name" to "Ada", "Last name" to "Lovelace", "Email address" to "ada@example.com")) {
      activity.textView { it.text.toString() == title }.let { (it.parent as ViewGroup).getChildAt((it.parent as ViewGroup).indexOfChild(it) + 1) as EditText }.setText(text)
    }
    settle()
    activity.screenshot("customer-editor.png")
    activity.textView { it.text.startsWith("Groups") }.performClick()
    settle()
    activity.findViewById<View>(R.id.create_group_button).performClick()
    settle()
    activity.findViewById<EditText>(R.id.crm_group_name).setText("VIP")
    settle()
    activity.screenshot("customer-group-editor.png")
    activity.findViewById<View>(R.id.crm_group_save).performClick()
    settle()
    activity.textView { it.text == "Airport" }.performClick()
    settle()
    activity.screenshot("customer-groups.png")
    activity.textView { it.text == UpIcon.BACK_ARROW.text }.performClick()
    settle()
    activity.findViewById<View>(R.id.crm_edit_customer_save).performClick()
    settle()
    println("The customer directory holds: ${app.customerDirectory.contacts.values}")
  }

  @Parcelize private object ExampleKey : UpdateCustomerFlow.UpdateCustomerResultKey

  private fun Activity.textView(matches: (TextView) -> Boolean): TextView {
    fun search(view: View): TextView? = when {
      view.isShown && view is TextView && matches(view) -> view
      view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { search(view.getChildAt(it)) }.firstOrNull()
      else -> null
    }
    return checkNotNull(search(window.decorView))
  }

  @Test fun loyaltyCheckIn() {
    val loyalty = PaymentUiGraph.get(RuntimeEnvironment.getApplication()).loyaltyCheckIn
    val server = loyalty.loyaltyServer
    val display = loyalty.buyerDisplay
    server.tiers += listOf(RewardTier("Free coffee", "coffee", 100), RewardTier("Free lunch", "lunch", 500))
    val buyer = server.enroll("555-0101", Contact("contact-1", profile = Profile(given_name = "Ann")), 250)

    // The sale: no customer on it yet, no reward coupons on the cart.
    val sale = CoroutineScope(Dispatchers.Main)
    val cart = CartRewardState(server.tiers.map { CartRewardState.RewardTierState(it, emptyList()) })
    val renderings = renderWorkflowIn(
        loyalty.frontOfTransactionCheckInWorkflow, sale, MutableStateFlow(FrontOfTransactionCheckInInput(null, cart))
    ) { output ->
      println("The sale gets $output")
      if (output == Exit) sale.cancel()
    }
    sale.launch { renderings.collect { display.show(it.rendering) } }
    settle()

    display.enterPhoneNumber("555-0101")
    settle()
    settle(WELCOME_AUTOCLOSE_MS)
    display.redeem(0)
    settle()
    settle(REDEEMED_REWARD_AUTOCLOSE_MS)
    println("Points left on the buyer's account: ${buyer.points}")
  }

  @Test fun signature() {
    val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
    val tips = listOf(TipOption(Money(375L, USD), 15.0), TipOption(Money(500L, USD), 20.0), TipOption(Money(300L, USD), null))
    val props = SignatureProps(
        ShowTipSelectionOnSig(tips, CustomTipConfig(allowCustomTip = true)), NoAutoGratuity, Locale.US,
        isCustomerPresent = true, "I agree to pay the above total amount according to my card issuer agreement.",
        Money(2500L, USD)
    )
    activity.showSignature(props) { println("Signature output: $it") }
    settle()
    val pad = activity.findViewById<View>(R.id.signature_pad)
    activity.touch(pad, MotionEvent.ACTION_DOWN, 0.15f, 0.6f)
    for (i in 1..20) activity.touch(pad, MotionEvent.ACTION_MOVE, 0.15f + i * 0.035f, 0.6f - 0.3f * Math.sin(i / 3.0).toFloat())
    activity.touch(pad, MotionEvent.ACTION_UP, 0.85f, 0.5f)
    settle()
    activity.tap(activity.findViewById<ViewGroup>(R.id.signature_tip_options).getChildAt(1))
    activity.screenshot("signature.png")
    activity.tap(activity.findViewById(R.id.signature_done))
  }

  @Test fun receiptReader() {
    val graph = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get().graph
    val reader = graph.app.cardReader
    graph.receiptReaderHandler.cardListenerRelay.subscribe { println("  receipt screen told: $it") }
    graph.receiptReaderHandler.register(graph.app.cardReaderHub)
    for ((step, run) in listOf("attach" to reader::attach, "insert card" to reader::insertCard,
        "remove card" to reader::removeCard, "detach" to reader::detach)) {
      println("Card reader: $step")
      run()
    }
    graph.receiptReaderHandler.unregister(graph.app.cardReaderHub)
  }

  /** A finger at ([x], [y]) as fractions of [view]'s width and height. */
  private fun Activity.touch(view: View, action: Int, x: Float, y: Float) {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val time = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(time, time, action, location[0] + view.width * x, location[1] + view.height * y, 0))
  }

  private fun Activity.tap(view: View) {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) touch(view, action, .5f, .5f)
    settle()
  }

  private fun settle(ms: Long = 500) = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 5)) }

  private fun Activity.screenshot(name: String) {
    val screen = window.decorView
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    FileOutputStream(File("target", name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: target/$name")
  }

  companion object {
    @JvmStatic fun main(args: Array<String>) {
      val result = JUnitCore().run(Request.method(PaymentUiRun::class.java, args.firstOrNull { it.isNotEmpty() } ?: "pinEntry"))
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
