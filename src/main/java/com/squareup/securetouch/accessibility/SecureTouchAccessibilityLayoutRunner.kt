/*
 * Shows the accessible keypad screen, where the star group fills one star for each digit the
 * workflow counted.
 */
package com.squareup.securetouch.accessibility

import android.view.View
import com.squareup.sdk.reader.api.R
import com.squareup.ui.StarGroup
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment
import com.squareup.workflow.ui.ViewFactory

class SecureTouchAccessibilityLayoutRunner(view: View) : LayoutRunner<SecureTouchAccessibilityScreen> {
  private val starGroup: StarGroup = view.findViewById(R.id.star_group)

  override fun showRendering(
    rendering: SecureTouchAccessibilityScreen,
    viewEnvironment: ViewEnvironment
  ) {
    // Only starCount is set here; expectedStarCount keeps whatever value it had, so with none set
    // the group draws just the entered stars, all filled.
    starGroup.starCount = rendering.digitsEntered
  }

  companion object : ViewFactory<SecureTouchAccessibilityScreen> by LayoutRunner.Binding(
      SecureTouchAccessibilityScreen::class,
      R.layout.secure_touch_accessibility_view,
      ::SecureTouchAccessibilityLayoutRunner
  )
}
