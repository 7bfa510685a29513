package com.squareup.securetouchkeypad

import com.squareup.securetouch.SecureTouchPinEntryState

/**
 * Keypad state while PIN entry is in progress; both display options default off.
 */
data class AwaitingKeypad(
  val pinEntryState: SecureTouchPinEntryState,
  val showAccessibilityButton: Boolean = false,
  val useHighContrastMode: Boolean = false
) : SecureTouchKeypadState()
