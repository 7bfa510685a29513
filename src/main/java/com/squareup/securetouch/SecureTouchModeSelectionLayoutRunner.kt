/*
 * Binds the mode-selection screen to its layout. It shows the amount and the high-contrast state,
 * and turns the switch, the accessible-keypad tap and the dismiss tap into screen events.
 */
package com.squareup.securetouch

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.DisableHighContrastModeEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.DismissEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.EnableAccessibleKeypadEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.EnableHighContrastModeEvent
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment
import com.squareup.workflow.ui.ViewFactory

/**
 * Looks up its four views once, when the view is inflated, and reuses them for every rendering.
 */
class SecureTouchModeSelectionLayoutRunner(view: View) : LayoutRunner<SecureTouchModeSelectionScreen> {
  private val amount: TextView = view.findViewById(R.id.secure_touch_mode_amount)
  private val highContrast: CompoundButton = view.findViewById(R.id.secure_touch_mode_high_contrast)
  private val accessibleKeypad: View = view.findViewById(R.id.secure_touch_mode_accessible_keypad)
  private val dismiss: View = view.findViewById(R.id.secure_touch_mode_dismiss)

  override fun showRendering(
    rendering: SecureTouchModeSelectionScreen,
    viewEnvironment: ViewEnvironment
  ) {
    amount.text = rendering.formattedPrice
    // The old listener is removed first, so that setting the checked state from the rendering does
    // not fire an event back to the workflow.
    highContrast.setOnCheckedChangeListener(null)
    highContrast.isChecked = rendering.useHighContrastMode
    // Listeners are set again on every rendering so taps reach the newest rendering's onEvent;
    // turning the switch on sends EnableHighContrastModeEvent, and turning it off sends the
    // disable event.
    highContrast.setOnCheckedChangeListener { _, checked ->
      rendering.onEvent(if (checked) EnableHighContrastModeEvent else DisableHighContrastModeEvent)
    }
    accessibleKeypad.setOnClickListener { rendering.onEvent(EnableAccessibleKeypadEvent) }
    dismiss.setOnClickListener { rendering.onEvent(DismissEvent) }
  }

  /**
   * Lets a view registry inflate secure_touch_mode_selection_view for this screen type and make a
   * runner from the view.
   */
  companion object : ViewFactory<SecureTouchModeSelectionScreen> by LayoutRunner.Binding(
      SecureTouchModeSelectionScreen::class,
      R.layout.secure_touch_mode_selection_view,
      ::SecureTouchModeSelectionLayoutRunner
  )
}
