/*
 * Binds the enable-accessible-keypad dialog layout to its screen. The companion inflates
 * R.layout.enable_accessible_keypad_dialog_view for each EnableAccessibleKeypadDialogScreen and
 * builds a runner over that view. Each rendering rewires the dialog's two buttons to the newest
 * onEvent.
 */
package com.squareup.securetouch

import android.view.View
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.EnableAccessibleKeypadDialogScreen.EnableAccessibleKeypadDialogEvent.EnableAccessibleKeypad
import com.squareup.securetouch.EnableAccessibleKeypadDialogScreen.EnableAccessibleKeypadDialogEvent.HideDialog
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment
import com.squareup.workflow.ui.ViewFactory

class EnableAccessibleKeypadDialogLayoutRunner(view: View) : LayoutRunner<EnableAccessibleKeypadDialogScreen> {
  /**
   * Both views are looked up once, when the runner is built, and are reused for every rendering.
   */
  private val enable: View = view.findViewById(R.id.enable_accessible_keypad)
  private val cancel: View = view.findViewById(R.id.enable_accessible_keypad_cancel)

  override fun showRendering(
    rendering: EnableAccessibleKeypadDialogScreen,
    viewEnvironment: ViewEnvironment
  ) {
    // The listeners are set again on each rendering, so clicks reach the latest screen's callback
    // rather than one captured by an earlier rendering.
    enable.setOnClickListener { rendering.onEvent(EnableAccessibleKeypad) }
    cancel.setOnClickListener { rendering.onEvent(HideDialog) }
  }

  companion object : ViewFactory<EnableAccessibleKeypadDialogScreen> by LayoutRunner.Binding(
      EnableAccessibleKeypadDialogScreen::class,
      R.layout.enable_accessible_keypad_dialog_view,
      ::EnableAccessibleKeypadDialogLayoutRunner
  )
}
