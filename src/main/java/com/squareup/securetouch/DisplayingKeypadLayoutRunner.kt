package com.squareup.securetouch

import android.view.View
import com.squareup.register.widgets.GlassSpinner
import com.squareup.register.widgets.GlassSpinnerState
import com.squareup.sdk.reader.api.R
import com.squareup.util.Views
import javax.inject.Inject
import com.squareup.workflow.ui.ContainerHints
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.WorkflowViewStub

/**
 * Thin [LayoutRunner] for the [DisplayingKeypadScreen].  Uses a stub to display
 * whatever rendering is provided.
 *
 * Shows the glass spinner while waiting for layout, and clears it when the view is detached.
 */
class DisplayingKeypadLayoutRunner(
  val view: View,
  val glassSpinner: GlassSpinner
) : LayoutRunner<DisplayingKeypadScreen> {

  /**
   * The layout must contain this stub. Otherwise the null check on this non-null property fails
   * during construction.
   */
  private val stub: WorkflowViewStub = view.findViewById(R.id.secure_touch_keypad_workflow_stub)

  init {
    // Spinner state set by showRendering must not outlive the view, so it is cleared on detach.
    Views.onDetach(view) { glassSpinner.clearSpinnerState(view.context) }
  }

  override fun showRendering(
    rendering: DisplayingKeypadScreen,
    containerHints: ContainerHints
  ) {
    // Spinner state is updated before the stub shows the keypad rendering.
    glassSpinner.setSpinnerState(view.context, rendering.spinnerState)
    stub.update(rendering.keypadRendering, containerHints)
  }

  class Factory @Inject constructor(private val glassSpinner: GlassSpinner) {

    fun create(view: View) = DisplayingKeypadLayoutRunner(view, glassSpinner)
  }
}

/**
 * The debounced spinner is requested exactly when the screen is still waiting for layout.
 */
private val DisplayingKeypadScreen.spinnerState: GlassSpinnerState
  get() = GlassSpinnerState.Factory.showDebouncedSpinner(this.isWaitingForLayout)
