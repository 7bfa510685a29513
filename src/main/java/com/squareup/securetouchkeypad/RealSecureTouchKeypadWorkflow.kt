package com.squareup.securetouchkeypad

import com.squareup.securetouch.FinishedSecureTouchResult
import com.squareup.securetouch.KeypadAccessibilityPressed
import com.squareup.securetouch.KeypadDeletePressed
import com.squareup.securetouch.KeypadDigitPressed
import com.squareup.securetouch.KeypadInvalidAction
import com.squareup.securetouch.LogKeyPress
import com.squareup.securetouch.MadeKeypadActive
import com.squareup.securetouch.SecureTouchDisabled
import com.squareup.securetouch.SecureTouchEnabled
import com.squareup.securetouch.SecureTouchFailure
import com.squareup.securetouch.SecureTouchFeature
import com.squareup.securetouch.SecureTouchFeatureEvent
import com.squareup.securetouch.SecureTouchKeyPressEvent
import com.squareup.securetouch.SecureTouchResult
import com.squareup.securetouch.SecureTouchUserCancelled
import com.squareup.securetouch.SecureTouchUserDone
import com.squareup.securetouchkeypad.SecureTouchKeypadScreen.SecureTouchKeypadScreenData
import io.reactivex.BackpressureStrategy
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.reactive.asFlow
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.WorkflowAction
import com.squareup.workflow.action
import com.squareup.workflow.asWorker
import com.squareup.workflow.legacy.V2Screen

/**
 * This is how the various state types map to workflow functions and screens.
 *
 * | VM Type          | WorkflowFn    | Screen                   |
 * |------------------|---------------|--------------------------|
 * | AwaitingKeypad   | toScreen      | SecureTouchKeypadScreen  |
 * |                  |               | (awaiting keypad active) |
 * |------------------|---------------|--------------------------|
 * | UsingKeypad      | asScreen      | SecureTouchKeypadScreen  |
 * |------------------|---------------|--------------------------|
 * | DisablingKeypad  | spinnerScreen | SecureTouchKeypadScreen  |
 * | EnablingKeypad   |               | (showing spinner)        |
 * |------------------|---------------|--------------------------|
 *
 * Any time `nextState` is set inside a worker handler or a screen callback, it is set in a [WorkflowAction].
 */
@OptIn(ExperimentalStdlibApi::class)
class RealSecureTouchKeypadWorkflow @Inject constructor(
  private val cardReader: SecureTouchFeature
) : StatefulWorkflow<SecureTouchKeypadProps, SecureTouchKeypadState, SecureTouchKeypadOutput, V2Screen>(),
    SecureTouchKeypadWorkflow {
  /**
   * Every run starts by enabling secure touch. Because snapshotState returns EMPTY, a restore also
   * starts over here.
   */
  override fun initialState(
    props: SecureTouchKeypadProps,
    snapshot: Snapshot?
  ): SecureTouchKeypadState = EnablingKeypad(action {
    nextState = AwaitingKeypad(props.pinEntryState, props.showAccessibilityButton, props.useHighContrastMode)
  })

  /**
   * Only pinEntryState follows new props. The accessibility and high-contrast flags stay as they
   * were when AwaitingKeypad was built.
   */
  override fun onPropsChanged(
    old: SecureTouchKeypadProps,
    new: SecureTouchKeypadProps,
    state: SecureTouchKeypadState
  ): SecureTouchKeypadState {
    return when(state) {
      is AwaitingKeypad -> state.copy(pinEntryState = new.pinEntryState)
      is UsingKeypad -> state.copy(pinEntryState = new.pinEntryState)
      // enabling/disabling don't care
      is EnablingKeypad -> state
      is DisablingKeypad -> state
    }
  }

  override fun render(
    props: SecureTouchKeypadProps,
    state: SecureTouchKeypadState,
    context: RenderContext<SecureTouchKeypadState, in SecureTouchKeypadOutput>
  ): V2Screen {
    return when (state) {
      is AwaitingKeypad -> {
        state.toScreen(context)
      }
      is UsingKeypad -> {
        // If the reader disables or fails mid-entry, the session ends with Failed. That output
        // waits in DisablingKeypad until SecureTouchDisabled arrives.
        context.onReaderOutput<SecureTouchDisabled> {
          action {
            nextState = DisablingKeypad(action {
              setOutput(FinishedSecureTouchResult.Failed)
            })
          }
        }
        context.onReaderOutput<SecureTouchFailure> {
          action {
            nextState = DisablingKeypad(action {
              setOutput(FinishedSecureTouchResult.Failed)
            })
          }
        }
        context.onReaderOutput<SecureTouchKeyPressEvent> { event ->
          action {
            // The state change and the log output share one action, so a key press is logged even
            // when it ends the session.
            nextState = state.afterTouchOn(event)
            setOutput(LogKeyPress(event))
          }
        }
        state.asScreen(context)
      }

      is DisablingKeypad -> {
         // The event itself is ignored. The action stored in DisablingKeypad, the deferred output,
         // runs only once the reader confirms it is disabled.
         context.onReaderOutput<SecureTouchDisabled> { state.onSecureTouchDisabled }
         state.spinnerScreen
      }
      is EnablingKeypad -> {
        // The stored action moves to AwaitingKeypad only after the reader reports secure touch
        // enabled, so the keypad is never shown before that.
        context.onReaderOutput<SecureTouchEnabled> { state.onSecureTouchEnabled }
        state.spinnerScreen
      }
    }
  }

  private fun AwaitingKeypad.toScreen(
    context: RenderContext<SecureTouchKeypadState, in SecureTouchKeypadOutput>
  ): V2Screen = SecureTouchKeypadScreen(
    SecureTouchKeypadScreenData.fromSecureTouchState(this),
    onKeypadActive = {
      context.actionSink.send(
          action {
            // Once the keypad is active, digits come from the reader, so the state switches to
            // UsingKeypad and reports the activation.
            nextState = UsingKeypad.fromAwaitingKeypad(this@toScreen)
            setOutput(MadeKeypadActive(it))
          }
      )
    },
    onUnexpectedKeyPress = {
      throw IllegalStateException("onUnexpectedKeyPress should not be called from $this.")
    }
  )

  private fun UsingKeypad.asScreen(
    context: RenderContext<SecureTouchKeypadState, in SecureTouchKeypadOutput>
  ): V2Screen = SecureTouchKeypadScreen(
    SecureTouchKeypadScreenData.fromSecureTouchState(this),
    onKeypadActive = { throw IllegalStateException("onKeypadActive should not be called from $this.") },
    onUnexpectedKeyPress = {
      context.actionSink.send(action { setOutput(it) })
    }
  )

  /**
   * Spinner states accept no keypad callbacks, and both throw if called.
   */
  private val SecureTouchKeypadState.spinnerScreen
    get() = SecureTouchKeypadScreen(
      SecureTouchKeypadScreenData.fromSecureTouchState(this),
      onKeypadActive = { throw IllegalStateException("onKeypadActive should not be called from $this.") },
      onUnexpectedKeyPress = { throw IllegalStateException("onUnexpectedKeyPress should not be called from $this.") }
    )

  /** Listens for [SecureTouchFeature] events of type [T], then passes them through to [handler]. */
  private inline fun <reified T : SecureTouchFeatureEvent>
      RenderContext<SecureTouchKeypadState, in SecureTouchKeypadOutput>.onReaderOutput(
    crossinline handler: (T) -> WorkflowAction<SecureTouchKeypadState, out SecureTouchKeypadOutput>
  ) {
    // asWorker() keys the worker by typeOf<T>(), giving each event type its own worker, so the three UsingKeypad listeners can run
    // side by side. BUFFER keeps reader events from being dropped while the flow is slow to
    // collect.
    @OptIn(ExperimentalCoroutinesApi::class)
    runningWorker(
      cardReader.eventsFromReader()
        .ofType(T::class.java)
        .toFlowable(BackpressureStrategy.BUFFER)
        .asFlow()
        .asWorker()
    ) { event -> handler(event) }
  }

  /**
   * Delete and digit presses only adjust the count. Cancel, done and accessibility each leave
   * through DisablingKeypad, so their output waits for the reader to disable; after accessibility
   * the keypad enables again. Invalid actions keep the state. Any other event throws.
   */
  internal fun UsingKeypad.afterTouchOn(event: SecureTouchKeyPressEvent): SecureTouchKeypadState = when (event) {
    KeypadDeletePressed -> decrement()
    KeypadDigitPressed -> increment()
    is SecureTouchUserCancelled -> DisablingKeypad(action {
      setOutput(FinishedSecureTouchResult.Cancelled)
    })
    SecureTouchUserDone -> DisablingKeypad(action {
      setOutput(FinishedSecureTouchResult.Completed)
    })
    KeypadAccessibilityPressed -> DisablingKeypad(action {
      // The keypad then waits for the reader again, for when the enable-accessible-keypad dialog
      // closes.
      nextState = EnablingKeypad(action {
        nextState = AwaitingKeypad(pinEntryState, showAccessibilityButton, useHighContrastMode)
      })
      setOutput(SecureTouchKeypadOutput.AccessibilityPressed)
    })
    is KeypadInvalidAction -> this
    else -> throw IllegalStateException("No transition for $event")
  }

  /**
   * Wraps a reader result in EmitResult so it fits the workflow's output type.
   */
  internal fun WorkflowAction.Updater<SecureTouchKeypadState, in SecureTouchKeypadOutput>.setOutput(
    result: SecureTouchResult
  ) {
    setOutput(SecureTouchKeypadOutput.EmitResult(result))
  }

  override fun snapshotState(state: SecureTouchKeypadState): Snapshot = Snapshot.EMPTY
}
