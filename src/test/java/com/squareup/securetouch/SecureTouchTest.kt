/*
 * Drives the secure-touch PIN entry flow inside the POS activity with a simulated card reader.
 * Each launch asks the reader for a PIN, launches the workflow from the home screen with a PIN
 * entry state, and idles. Digits come from tapping keypad children or, on the accessible keypad,
 * from reader key presses. Assertions read the star count, the keypad views' title and visibility,
 * and a results observer that collects completed, cancelled and failed outcomes across the whole
 * test.
 */
package com.squareup.securetouch

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.idle
import com.squareup.protos.common.CurrencyCode
import com.squareup.protos.common.Money
import com.squareup.sdk.reader.api.R
import com.squareup.settings.server.Features.Feature.HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE
import com.squareup.settings.server.Features.Feature.HARDWARE_SECURE_TOUCH_HIGH_CONTRAST_MODE
import com.squareup.tap
import com.squareup.ui.StarGroup
import com.squareup.ui.main.HomeScreen
import com.squareup.ui.main.PosContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.FeatureFlags

@RunWith(RobolectricTestRunner::class)
class SecureTouchTest {
  private val activity = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get()
  private val app = activity.graph.app
  private val reader = app.cardReader
  /**
   * Subscribed once per test, so results from every launch in a test accumulate in order.
   */
  private val results = app.secureTouchResultRelay.results().test()

  @Test fun fourDigitsAndDone_completeWithTheStarsShown() {
    launch()
    repeat(4) { tapKey(SecureKey.Seven) }
    // Each digit adds one star.
    assertEquals(4, view<StarGroup>(R.id.star_group).starCount)
    tap(R.id.done_button)

    results.assertValues(FinishedSecureTouchResult.Completed)
    // The keypad is no longer shown once the flow ends.
    assertFalse(view<View>(R.id.keypad_keys).isShown)
  }

  @Test fun doneWithTooFewDigits_isRefused_cancelAndReaderFailure_endPinEntry() {
    launch()
    repeat(3) { tapKey(SecureKey.One) }
    tap(R.id.done_button)
    // Three digits are too few, so done emits nothing.
    results.assertEmpty()

    tap(R.id.cancel_button)
    // A fresh launch after cancelling; the reader failure then ends it with Failed.
    launch(PinRetry)
    reader.fail()
    idle()

    results.assertValues(FinishedSecureTouchResult.Cancelled, FinishedSecureTouchResult.Failed)
    assertFalse(view<View>(R.id.keypad_keys).isShown)
  }

  @Test fun deletingBackToNoDigits_startsAFreshPin() {
    launch(PinLastTry)
    assertEquals("Incorrect PIN. Last try", view<TextView>(R.id.keypad_title).text)
    tapKey(SecureKey.Two)
    // The last-try title is hidden as soon as one digit is entered.
    assertEquals(View.INVISIBLE, view<View>(R.id.keypad_title).visibility)

    tapKey(SecureKey.Delete)
    // Deleting the only digit brings back the first-try title and hides the stars, as for a new
    // PIN.
    assertEquals("Enter your PIN", view<TextView>(R.id.keypad_title).text)
    assertEquals(View.VISIBLE, view<View>(R.id.keypad_title).visibility)
    assertEquals(View.INVISIBLE, view<View>(R.id.star_group).visibility)
  }

  @Test fun accessibilityWithoutHighContrast_offersTheAccessibleKeypadInADialog() {
    flags().set(HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE, true)
    launch()
    tap(R.id.accessibility_button)
    // Cancelling the dialog keeps the on-screen keypad, which still takes taps.
    tap(R.id.enable_accessible_keypad_cancel)

    tapKey(SecureKey.Three)
    assertEquals(1, view<StarGroup>(R.id.star_group).starCount)

    tap(R.id.accessibility_button)
    tap(R.id.enable_accessible_keypad)
    // Once the accessible keypad is on, digits and done arrive as reader presses rather than taps.
    repeat(4) { reader.press(SecureKey.Five) }
    idle()
    assertEquals(4, view<StarGroup>(R.id.star_group).starCount)
    reader.press(SecureKey.Done)
    idle()
    results.assertValues(FinishedSecureTouchResult.Completed)
  }

  @Test fun accessibilityWithHighContrast_selectsTheMode_withTalkBackOnMeanwhile() {
    flags().set(HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE, true)
    flags().set(HARDWARE_SECURE_TOUCH_HIGH_CONTRAST_MODE, true)
    app.transaction.amountDue = Money(1250L, CurrencyCode.USD)
    launch()
    tap(R.id.accessibility_button)
    // The mode screen formats the amount due: 1250 in USD shows as $12.50.
    assertEquals("$12.50", view<TextView>(R.id.secure_touch_mode_amount).text.toString())
    assertTrue(app.accessibilitySettings.isTalkBackEnabled)

    tap(R.id.secure_touch_mode_high_contrast)
    // TalkBack stays on while the mode is being chosen and is turned off once high contrast is
    // picked.
    assertFalse(app.accessibilitySettings.isTalkBackEnabled)
    assertEquals(0xFF000000.toInt(), (view<View>(R.id.keypad_screen_view).background as ColorDrawable).color)
    tapKey(SecureKey.Zero)
    assertEquals(1, view<StarGroup>(R.id.star_group).starCount)

    tap(R.id.accessibility_button)
    tap(R.id.secure_touch_mode_accessible_keypad)
    // Switching to the accessible keypad clears the digits entered so far.
    assertEquals(0, view<StarGroup>(R.id.star_group).starCount)
    reader.press(SecureKey.Cancel)
    idle()
    results.assertValues(FinishedSecureTouchResult.Cancelled)
  }

  @Test fun keypadPropsChange_keepsTheDisplayFlagsItStartedWith() {
    launch()
    assertEquals(View.GONE, view<View>(R.id.accessibility_button).visibility)

    flags().set(HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE, true)
    tapKey(SecureKey.Four)
    assertEquals(1, view<StarGroup>(R.id.star_group).starCount)
    // The flag is read at launch, so turning it on mid-entry leaves the button hidden even after a
    // key tap re-renders.
    assertEquals(View.GONE, view<View>(R.id.accessibility_button).visibility)
  }

  private fun launch(pinEntryState: SecureTouchPinEntryState = PinFirstTry) {
    reader.requestPin()
    activity.graph.secureTouch.secureTouchWorkflowLauncher.launch(HomeScreen, SecureTouchPinRequestData(pinEntryState))
    idle()
  }

  private fun flags() = app.features as FeatureFlags

  /**
   * A key's view is the child at index 5 plus the key's ordinal.
   */
  private fun tapKey(key: SecureKey) = activity.tap(view<ViewGroup>(R.id.keypad_keys).getChildAt(5 + key.ordinal))

  private fun tap(id: Int) = activity.tap(view(id))

  /**
   * checkNotNull throws if the id is not in the current view hierarchy.
   */
  private fun <T : View> view(id: Int): T = checkNotNull(activity.findViewById(id))
}
