package com.squareup.securetouchkeypad

import com.squareup.securetouch.SecureTouchPinEntryState

/**
 * Keypad state once secure touch is on, until the keypad reports its layout; both display options
 * default off.
 */
data class AwaitingKeypad(
  val pinEntryState: SecureTouchPinEntryState,
  val showAccessibilityButton: Boolean = false,
  val useHighContrastMode: Boolean = false
) : SecureTouchKeypadState()
