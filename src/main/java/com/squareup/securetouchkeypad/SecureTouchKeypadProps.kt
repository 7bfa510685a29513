/*
 * Keypad input: PIN entry state, accessibility button visibility and high contrast mode.
 */
package com.squareup.securetouchkeypad

import com.squareup.securetouch.SecureTouchPinEntryState

data class SecureTouchKeypadProps(
  val pinEntryState: SecureTouchPinEntryState,
  val showAccessibilityButton: Boolean,
  val useHighContrastMode: Boolean
)
