/*
 * Keypad outputs: an accessibility button press, or a wrapped secure touch result.
 */
package com.squareup.securetouchkeypad

import com.squareup.securetouch.SecureTouchResult

sealed class SecureTouchKeypadOutput {
  object AccessibilityPressed : SecureTouchKeypadOutput()
  data class EmitResult(val result: SecureTouchResult) : SecureTouchKeypadOutput()
}
