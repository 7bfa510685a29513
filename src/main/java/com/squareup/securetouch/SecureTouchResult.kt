package com.squareup.securetouch

/** What the secure-touch workflow tells its runner. */
interface SecureTouchResult

/** The keypad is laid out; its key and button rectangles are for the reader. */
data class MadeKeypadActive(val keypadActive: SecureTouchRegularKeypadActive) : SecureTouchResult

/** The enable-accessible-keypad dialog, or the mode selection, closed and the keypad is back. */
object CancelEnableAccessibleKeypadDialog : SecureTouchResult

/** A key press the reader reported, for the log. */
data class LogKeyPress(val event: SecureTouchKeyPressEvent) : SecureTouchResult

/** How PIN entry ended. */
sealed class FinishedSecureTouchResult : SecureTouchResult {
  object Failed : FinishedSecureTouchResult()
  object Cancelled : FinishedSecureTouchResult()
  object Completed : FinishedSecureTouchResult()
}

/**
 * Development only: a touch on the keypad screen at [point], relative to a view of the given size,
 * for a simulated reader to turn into a key press.
 */
data class MotionTouchEventDevOnly(
  val point: SecureTouchPoint,
  val viewHeight: Int,
  val viewWidth: Int
) : SecureTouchResult, SecureTouchApplicationEvent
