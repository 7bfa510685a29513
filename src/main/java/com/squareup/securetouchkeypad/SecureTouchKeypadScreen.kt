/*
 * Turns the keypad's current state into an immutable set of display flags and pairs it with two
 * callbacks the screen uses to report events. fromSecureTouchState derives every flag from the
 * state, so the screen holds no logic of its own. The enabling and disabling states show only a
 * reader wait.
 */
package com.squareup.securetouchkeypad

import com.squareup.securetouch.MotionTouchEventDevOnly
import com.squareup.securetouch.PinFirstTry
import com.squareup.securetouch.SecureTouchPinEntryState
import com.squareup.securetouch.SecureTouchRegularKeypadActive
import com.squareup.workflow.legacy.V2Screen

data class SecureTouchKeypadScreen(
    val screenData: SecureTouchKeypadScreenData,
    val onKeypadActive: (SecureTouchRegularKeypadActive) -> Unit,
    val onUnexpectedKeyPress: (MotionTouchEventDevOnly) -> Unit
) : V2Screen {

  /**
   * The defaults stand for an idle keypad with no digits entered and every button disabled.
   */
  data class SecureTouchKeypadScreenData(
      val digitsEntered: Int = 0,
      val clearEnabled: Boolean = false,
      val deleteEnabled: Boolean = false,
      val doneEnabled: Boolean = false,
      val pinEntryState: SecureTouchPinEntryState = PinFirstTry,
      val waitingForReader: Boolean = false,
      val waitingForKeypadLayout: Boolean = false,
      val useHighContrastMode: Boolean = false,
      val showAccessibilityButton: Boolean = false
  ) {
    companion object {
      /**
       * With 3 dots showing, Clear and Delete are on and Done stays off. At 4, Done turns on.
       * EnablingKeypad and DisablingKeypad keep every other field at its default. That means
       * pinEntryState falls back to PinFirstTry, and high contrast and the accessibility button
       * are off.
       */
      fun fromSecureTouchState(state: SecureTouchKeypadState) = when (state) {
        is UsingKeypad -> SecureTouchKeypadScreenData(
            digitsEntered = state.dotsShowing,
            clearEnabled = state.dotsShowing > 0,
            deleteEnabled = state.dotsShowing > 0,
            doneEnabled = state.dotsShowing >= MINIMUM_PIN_DIGITS,
            pinEntryState = state.pinEntryState,
            useHighContrastMode = state.useHighContrastMode,
            showAccessibilityButton = state.showAccessibilityButton
        )
        is AwaitingKeypad -> SecureTouchKeypadScreenData(
            pinEntryState = state.pinEntryState,
            waitingForKeypadLayout = true,
            useHighContrastMode = state.useHighContrastMode,
            showAccessibilityButton = state.showAccessibilityButton
        )
        is EnablingKeypad,
        is DisablingKeypad -> SecureTouchKeypadScreenData(
            waitingForReader = true
        )
      }
    }
  }

  companion object {
    /**
     * Fewest PIN digits that must be entered before Done is enabled.
     */
    const val MINIMUM_PIN_DIGITS = 4
  }
}
