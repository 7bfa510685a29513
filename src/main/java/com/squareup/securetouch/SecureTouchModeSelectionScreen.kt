/*
 * Rendering of the mode-selection card: the price text, the high-contrast flag, and the callback
 * through which the view reports one of four choices.
 */
package com.squareup.securetouch

import com.squareup.workflow.legacy.V2Screen

/** The amount due, the high-contrast choice and the accessible keypad. */
data class SecureTouchModeSelectionScreen(
  val formattedPrice: CharSequence,
  val useHighContrastMode: Boolean,
  val onEvent: (SecureTouchModeSelectionEvent) -> Unit
) : V2Screen {
  /**
   * Every choice the card can report; the high-contrast switch sends enable or disable according
   * to its new state.
   */
  sealed class SecureTouchModeSelectionEvent {
    object DismissEvent : SecureTouchModeSelectionEvent()
    object EnableAccessibleKeypadEvent : SecureTouchModeSelectionEvent()
    object EnableHighContrastModeEvent : SecureTouchModeSelectionEvent()
    object DisableHighContrastModeEvent : SecureTouchModeSelectionEvent()
  }
}
