/*
 * Collects the view bindings of every secure-touch screen into one registry, so the workflow's
 * renderings can be shown by type.
 */
package com.squareup.securetouch

import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.accessibility.SecureTouchAccessibilityLayoutRunner
import com.squareup.securetouchkeypad.SecureTouchKeypadViewFactory
import com.squareup.workflow.WorkflowViewFactory
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewRegistry
import com.squareup.workflow.ui.plus
import javax.inject.Inject

/** Builds the views of the secure-touch screens. */
interface SecureTouchViewFactory : WorkflowViewFactory

class RealSecureTouchViewFactory @Inject constructor(
  displayingKeypadFactory: DisplayingKeypadLayoutRunner.Factory,
  keypadViewFactory: SecureTouchKeypadViewFactory
) : SecureTouchViewFactory {
  /**
   * The displaying-keypad binding builds each runner through the injected factory's create. The
   * other three use their runners' companion bindings, and the keypad package's own registry is
   * added on.
   */
  override val viewRegistry: ViewRegistry = ViewRegistry(
      LayoutRunner.Binding(
          DisplayingKeypadScreen::class, R.layout.displaying_keypad_view, displayingKeypadFactory::create
      ),
      SecureTouchModeSelectionLayoutRunner,
      EnableAccessibleKeypadDialogLayoutRunner,
      SecureTouchAccessibilityLayoutRunner
  ) + keypadViewFactory.viewRegistry
}
