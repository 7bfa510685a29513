/*
 * This screen carries only a callback. The layout runner calls it with EnableAccessibleKeypad or
 * HideDialog from the dialog's two buttons.
 */
package com.squareup.securetouch

import com.squareup.workflow.legacy.V2Screen

/** Offers to switch to the accessible keypad. */
data class EnableAccessibleKeypadDialogScreen(
  val onEvent: (EnableAccessibleKeypadDialogEvent) -> Unit
) : V2Screen {
  sealed class EnableAccessibleKeypadDialogEvent {
    object HideDialog : EnableAccessibleKeypadDialogEvent()
    object EnableAccessibleKeypad : EnableAccessibleKeypadDialogEvent()
  }
}
