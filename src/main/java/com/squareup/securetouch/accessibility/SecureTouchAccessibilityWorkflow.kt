/*
 * Runs PIN entry on the accessible keypad. Each render keeps two workers running: a side effect
 * that asks the reader for secure touch, and one that listens to the reader's events. Digit and
 * delete presses change the count of digits entered, which the screen shows as stars. Done, Cancel
 * or a reader failure ends the workflow with a finished result, and other events change nothing.
 */
package com.squareup.securetouch.accessibility

import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.toPosLayer
import com.squareup.securetouch.EnableSecureTouch
import com.squareup.securetouch.FinishedSecureTouchResult
import com.squareup.securetouch.KeypadDeletePressed
import com.squareup.securetouch.KeypadDigitPressed
import com.squareup.securetouch.SecureTouchFailure
import com.squareup.securetouch.SecureTouchFeature
import com.squareup.securetouch.SecureTouchPinEntryState
import com.squareup.securetouch.SecureTouchResult
import com.squareup.securetouch.SecureTouchUserCancelled
import com.squareup.securetouch.SecureTouchUserDone
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.Worker
import com.squareup.workflow.WorkflowAction.Companion.noAction
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.legacy.asLegacyScreen
import com.squareup.workflow.rx2.asWorker
import com.squareup.workflow.runningWorker
import javax.inject.Inject

data class SecureTouchAccessibilityInput(
  val pinEntryState: SecureTouchPinEntryState,
  val launchedFromDialog: Boolean
)

/** The accessible keypad's screen: the buyer enters the PIN on the reader's keys. */
data class SecureTouchAccessibilityScreen(val digitsEntered: Int) : V2Screen

/**
 * PIN entry on the accessible keypad: asks the reader for secure touch, counts the digits the
 * buyer enters on it and ends as the keypad does, on Done, Cancel or a reader failure. The state is
 * the number of digits entered.
 */
class SecureTouchAccessibilityWorkflow @Inject constructor(
  private val feature: SecureTouchFeature
) : StatefulWorkflow<SecureTouchAccessibilityInput, Int, SecureTouchResult, Map<PosLayering, Screen<*, *>>>() {
  /**
   * Held in a field so that every render passes the same worker instance.
   */
  private val enableSecureTouch = Worker.createSideEffect {
    feature.onSecureTouchApplicationEvent(EnableSecureTouch)
  }

  /**
   * The count starts at zero on every start; the snapshot is ignored.
   */
  override fun initialState(
    props: SecureTouchAccessibilityInput,
    snapshot: Snapshot?
  ): Int = 0

  override fun render(
    props: SecureTouchAccessibilityInput,
    state: Int,
    context: RenderContext<Int, SecureTouchResult>
  ): Map<PosLayering, Screen<*, *>> {
    context.runningWorker(enableSecureTouch)
    // Reader events map to actions. For example, with two digits entered, a digit press makes
    // three, and two deletes then bring it to one.
    context.runningWorker(feature.eventsFromReader().asWorker()) { event ->
      when (event) {
        KeypadDigitPressed -> action { nextState = state + 1 }
        // The count never goes below zero: a delete with no digits entered leaves it at zero.
        KeypadDeletePressed -> action { nextState = maxOf(state - 1, 0) }
        // These three set an output instead of a new count, which ends PIN entry as the keypad
        // does.
        SecureTouchUserDone -> action { setOutput(FinishedSecureTouchResult.Completed) }
        SecureTouchUserCancelled -> action { setOutput(FinishedSecureTouchResult.Cancelled) }
        SecureTouchFailure -> action { setOutput(FinishedSecureTouchResult.Failed) }
        else -> noAction()
      }
    }
    // Shown as a card over the sheet layer, in a layering map with one entry.
    return SecureTouchAccessibilityScreen(state).asLegacyScreen().toPosLayer(CARD_OVER_SHEET)
  }

  /**
   * Nothing is saved, so a restored workflow starts again from zero digits.
   */
  override fun snapshotState(state: Int): Snapshot = Snapshot.EMPTY
}
