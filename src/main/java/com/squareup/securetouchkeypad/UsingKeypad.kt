package com.squareup.securetouchkeypad

import com.squareup.securetouch.PinFirstTry
import com.squareup.securetouch.SecureTouchPinEntryState
import kotlin.math.max

/**
 * This is what we're in when user data entry is actually allowed.
 */
data class UsingKeypad(
  val dotsShowing: Int = 0,
  val pinEntryState: SecureTouchPinEntryState,
  val showAccessibilityButton: Boolean = false,
  val useHighContrastMode: Boolean = false
) : SecureTouchKeypadState() {
  companion object {
    /**
     * Entry restarts with zero dots. pinEntryState and the display flags carry over from the
     * awaiting state.
     */
    fun fromAwaitingKeypad(state: AwaitingKeypad) = UsingKeypad(
        pinEntryState = state.pinEntryState,
        showAccessibilityButton = state.showAccessibilityButton,
        useHighContrastMode = state.useHighContrastMode
    )
  }

  /**
   * We can also get back to a fresh PIN if the user has pushed Delete until there's zero digits
   * left.
   */
  fun decrement(): UsingKeypad = copy(
      dotsShowing = max(dotsShowing - 1, 0),
      pinEntryState = if (dotsShowing - 1 == 0) PinFirstTry else pinEntryState
  )

  /**
   * Adds one dot with no upper bound applied here. pinEntryState is left unchanged.
   */
  fun increment(): UsingKeypad = copy(dotsShowing = dotsShowing + 1)
}
