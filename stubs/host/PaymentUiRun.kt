package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.squareup.loyalty.CartRewardState
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInInput
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.Exit
import com.squareup.loyaltycheckin.REDEEMED_REWARD_AUTOCLOSE_MS
import com.squareup.loyaltycheckin.WELCOME_AUTOCLOSE_MS
import com.squareup.protos.client.loyalty.RewardTier
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Profile
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.PinFirstTry
import com.squareup.securetouch.SecureKey
import com.squareup.securetouch.SecureTouchPinRequestData
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.ui.main.PosContainerActivity
import com.squareup.workflow1.renderWorkflowIn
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
import kotlin.system.exitProcess

/**
 * Stand-in for the payment terminal and for the payment flow that uses the payment UI: starts the
 * container activity under Robolectric, has the card reader ask for a PIN, launches PIN entry as
 * the payment flow does, presses keys on the keypad and saves screenshots to target/. A sale
 * starts loyalty check-in on the buyer-facing display and takes its outputs.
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

  private fun Activity.tap(view: View) {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      dispatchTouchEvent(
          MotionEvent.obtain(time, time, action, location[0] + view.width / 2f, location[1] + view.height / 2f, 0)
      )
    }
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
