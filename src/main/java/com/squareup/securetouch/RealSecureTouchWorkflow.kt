/*
 * Drives secure-touch PIN entry as a workflow that renders one of three body states, plus an
 * optional accessible-keypad dialog on top. The three body states are a delegated accessibility
 * flow, a delegated keypad flow, or a mode-selection screen. Child outputs and screen events
 * become actions that swap the body state, add the dialog, or emit a SecureTouchResult to the
 * parent. While the selection screen is shown, workers push TalkBack on, follow headset
 * connection, and run a restore worker built from the setTalkBackEnabledOnFinish flag. Snapshots
 * are empty and initialState never reads one, so the start state comes from props alone.
 */
package com.squareup.securetouch

import com.squareup.accessibility.AccessibilitySettings
import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.CARD_OVER_SHEET
import com.squareup.container.PosLayering.DIALOG
import com.squareup.container.toPosScreen
import com.squareup.payment.Transaction
import com.squareup.protos.common.Money
import com.squareup.securetouch.EnableAccessibleKeypadDialogScreen.EnableAccessibleKeypadDialogEvent
import com.squareup.securetouch.EnableAccessibleKeypadDialogScreen.EnableAccessibleKeypadDialogEvent.EnableAccessibleKeypad
import com.squareup.securetouch.EnableAccessibleKeypadDialogScreen.EnableAccessibleKeypadDialogEvent.HideDialog
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.DisableHighContrastModeEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.DismissEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.EnableAccessibleKeypadEvent
import com.squareup.securetouch.SecureTouchModeSelectionScreen.SecureTouchModeSelectionEvent.EnableHighContrastModeEvent
import com.squareup.securetouch.accessibility.RestoreAccessibilitySettingsLifecycleWorker
import com.squareup.securetouch.accessibility.SecureTouchAccessibilityInput
import com.squareup.securetouch.accessibility.SecureTouchAccessibilityWorkflow
import com.squareup.securetouchkeypad.SecureTouchKeypadOutput
import com.squareup.securetouchkeypad.SecureTouchKeypadOutput.AccessibilityPressed
import com.squareup.securetouchkeypad.SecureTouchKeypadOutput.EmitResult
import com.squareup.securetouchkeypad.SecureTouchKeypadProps
import com.squareup.securetouchkeypad.SecureTouchKeypadWorkflow
import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature.HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE
import com.squareup.settings.server.Features.Feature.HARDWARE_SECURE_TOUCH_HIGH_CONTRAST_MODE
import com.squareup.text.Formatter
import com.squareup.wavpool.swipe.HeadsetConnectionListener
import javax.inject.Inject
import com.squareup.workflow.MainAndModal
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.asLegacyScreen
import com.squareup.workflow.rx2.asWorker
import com.squareup.workflow.runningWorker
import com.squareup.workflow.withPersistence

/**
 * The two child workflows render the body, features gates the accessibility button and the
 * high-contrast selection screen, and transaction plus moneyFormatter only feed the price on the
 * selection screen.
 */
class RealSecureTouchWorkflow @Inject constructor(
  private val secureTouchAccessibilityWorkflow: SecureTouchAccessibilityWorkflow,
  private val secureTouchKeypadWorkflow: SecureTouchKeypadWorkflow,
  internal val features: Features,
  private val transaction: Transaction,
  private val moneyFormatter: Formatter<Money>,
  internal val accessibilitySettings: AccessibilitySettings,
  private val restoreAccessibilitySettingsLifecycleWorker: RestoreAccessibilitySettingsLifecycleWorker,
  headsetConnectionListener: HeadsetConnectionListener
) : StatefulWorkflow<SecureTouchProps, SecureTouchState, SecureTouchResult, Map<PosLayering, Screen<*, *>>>(),
    SecureTouchWorkflow {

  /**
   * Created once per instance but turned into a worker only while the selection screen is
   * rendered; each emission's connected flag ends up in setTalkBackEnabledOnFinish.
   */
  private val headphoneConnectionState = headsetConnectionListener.onHeadsetStateChanged()

  override fun initialState(
    props: SecureTouchProps,
    snapshot: Snapshot?
  ): SecureTouchState {
    // No additionalState argument is passed, so the start state is just the body chosen by
    // initialBodyState.
    return SecureTouchState(initialBodyState(props))
  }

  override fun snapshotState(state: SecureTouchState): Snapshot {
    // Matches initialState, which ignores its snapshot argument, so nothing about the current body
    // or dialog is saved.
    return Snapshot.EMPTY
  }

  override fun render(
    props: SecureTouchProps,
    state: SecureTouchState,
    context: RenderContext<SecureTouchState, in SecureTouchResult>
  ): Map<PosLayering, Screen<*, *>> {
    // The when covers the three BodyState kinds, and each branch yields the layer map for the body
    // screen.
    val secureTouchBodyScreens = when (val bodyState = state.bodyState) {
      is DisplayingSecureTouchAccessibilityFlow -> {
        // Child output is forwarded unchanged through sendOutput; this branch never changes state
        // itself.
        context.renderChild(
            secureTouchAccessibilityWorkflow,
            SecureTouchAccessibilityInput(
                pinEntryState = props.pinEntryState,
                launchedFromDialog = bodyState.launchedFromDialog
            ),
            handler = ::sendOutput
        )
      }

      is DisplayingSecureTouchKeypadFlow -> {
        // The accessibility button appears only when the accessibility feature is on, and the
        // contrast flag comes from the current keypad body state.
        val keypadScreen = context.renderChild(
            secureTouchKeypadWorkflow,
            SecureTouchKeypadProps(
                pinEntryState = props.pinEntryState,
                showAccessibilityButton = features.isEnabled(
                    HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE
                ),
                useHighContrastMode = bodyState.useHighContrastMode
            )
        ) { secureTouchKeypadOutput: SecureTouchKeypadOutput ->
          when (secureTouchKeypadOutput) {
            // bodyState is the one from this render, so the handlers keep its contrast setting.
            AccessibilityPressed -> onKeypadAccessibilityPressed(bodyState)
            is EmitResult -> handleSecureTouchResult(secureTouchKeypadOutput.result, bodyState)
          }
        }

        // isWaitingForLayout starts true in initialBodyState and turns false once the keypad
        // reports MadeKeypadActive or a contrast choice returns to the keypad.
        DisplayingKeypadScreen(keypadScreen, bodyState.isWaitingForLayout)
            .asLegacyScreen()
            .toOnlyPosScreen()
      }

      is ShowingSecureTouchModeSelectionScreen -> {
        // Whenever talkBackState emits false, TalkBack is switched back on; the Completable has no
        // output, so the worker needs no handler.
        context.runningWorker(forceTalkBackOn.asWorker())

        context.runningWorker(headphoneConnectionState.asWorker()) {
          onHeadphoneConnectionStateChanged(state, bodyState, it.connected)
        }

        // Built each render from the current setTalkBackEnabledOnFinish. That flag starts as the
        // TalkBack state at the accessibility press and is then overwritten by headset events.
        context.runningWorker(
            restoreAccessibilitySettingsLifecycleWorker.create(
                setTalkBackEnabledOnFinish = bodyState.setTalkBackEnabledOnFinish
            )
        )

        // The current contrast flag is passed so the screen can show it and so DismissEvent can
        // keep it.
        secureTouchModeSelectionScreen(
            context,
            bodyState.useHighContrastMode
        )
            .toOnlyPosScreen()
      }
    }

    // Map plus adds the dialog entries after the body entries, so on a shared layer key the dialog
    // screen replaces the body one; any additionalState other than the dialog adds nothing.
    return (secureTouchBodyScreens + when (state.additionalState) {
      is ShowingEnableAccessibleKeypadDialog ->
        enableAccessibleKeypadDialog(context, state.bodyState)
            .toPosLayering()

      else -> emptyMap()
    }).withPersistence(false)
  }

  /**
   * Although declared below render, this property is initialized at construction in declaration
   * order and only needs the accessibilitySettings constructor parameter.
   */
  private val forceTalkBackOn = accessibilitySettings.talkBackState
      .filter { talkBackEnabled -> !talkBackEnabled }
      .flatMapCompletable { accessibilitySettings.setTalkBackEnabled(true) }

  private fun initialBodyState(secureTouchProps: SecureTouchProps): BodyState {
    // Both the feature flag and a props mode of AccessibilityMode are required; AccessibilityMode
    // with the flag off still starts on the keypad.
    return if (shouldBeInSecureTouchAccessibilityMode(secureTouchProps)) {
      DisplayingSecureTouchAccessibilityFlow(launchedFromDialog = false)
    } else {
      DisplayingSecureTouchKeypadFlow(
          isWaitingForLayout = true,
          useHighContrastMode = false
      )
    }
  }

  private fun shouldBeInSecureTouchAccessibilityMode(secureTouchProps: SecureTouchProps): Boolean {
    if (!features.isEnabled(HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE)) return false
    return secureTouchProps.secureTouchMode is SecureTouchMode.AccessibilityMode
  }

  private fun secureTouchModeSelectionScreen(
    renderContext: RenderContext<SecureTouchState, in SecureTouchResult>,
    useHighContrastMode: Boolean
  ): Screen<*, *> {
    // The amount due is read from the transaction on every render, so the shown price follows it.
    val formattedPrice = moneyFormatter.format(transaction.amountDue)

    return SecureTouchModeSelectionScreen(
        formattedPrice = formattedPrice,
        useHighContrastMode = useHighContrastMode,
        onEvent = { selectionEvent: SecureTouchModeSelectionEvent ->
          renderContext.actionSink.send(
              when (selectionEvent) {
                // Dismiss keeps the current contrast, but like the other contrast events it
                // returns to the keypad and emits CancelEnableAccessibleKeypadDialog.
                DismissEvent -> setHighContrastMode(useHighContrastMode)
                EnableAccessibleKeypadEvent -> enableAccessibleKeypad()
                EnableHighContrastModeEvent -> setHighContrastMode(true)
                DisableHighContrastModeEvent -> setHighContrastMode(false)
              }
          )
        }
    ).asLegacyScreen()
  }

  /**
   * Events from the dialog use the body state from the render that built it. Hiding the dialog
   * returns to the keypad with that body's contrast, or with contrast off when the body was the
   * accessibility flow.
   */
  private fun enableAccessibleKeypadDialog(
    renderContext: RenderContext<SecureTouchState, in SecureTouchResult>,
    bodyState: BodyState
  ) = MainAndModal.partial(
      mainScreen = EnableAccessibleKeypadDialogScreen(
          onEvent = { event: EnableAccessibleKeypadDialogEvent ->
            renderContext.actionSink.send(
                when (event) {
                  is HideDialog ->
                    setHighContrastMode(
                        useHighContrastMode = when (bodyState) {
                          is DisplayingSecureTouchAccessibilityFlow -> false
                          is DisplayingSecureTouchKeypadFlow -> bodyState.useHighContrastMode
                          is ShowingSecureTouchModeSelectionScreen -> bodyState.useHighContrastMode
                        }
                    )
                  is EnableAccessibleKeypad -> enableAccessibleKeypad()
                }
            )
          }
      ).asLegacyScreen()
  )

  /**
   * Wraps a single screen as the main part of a MainAndModal and maps it onto the CARD_OVER_SHEET
   * and DIALOG layers.
   */
  private fun Screen<*, *>.toOnlyPosScreen() = MainAndModal.onlyScreen(this).toPosLayering()

  private fun Map<MainAndModal, Screen<*, *>>.toPosLayering() =
    toPosScreen(CARD_OVER_SHEET, DIALOG)

  /**
   * Used as the accessibility child's handler, so its results become this workflow's output with
   * no state change.
   */
  private fun sendOutput(result: SecureTouchResult) =
    action {
      setOutput(result)
    }

  /**
   * Shared exit back to the keypad with isWaitingForLayout false. The new state is built from the
   * body alone, so the old additionalState is not copied into it.
   */
  private fun setHighContrastMode(useHighContrastMode: Boolean) = action {
    nextState = SecureTouchState(
        bodyState = DisplayingSecureTouchKeypadFlow(
            isWaitingForLayout = false,
            useHighContrastMode = useHighContrastMode
        )
    )
    // Emitted on every call, including contrast toggles on the selection screen, not only when the
    // dialog is hidden.
    setOutput(CancelEnableAccessibleKeypadDialog)
  }

  private fun onKeypadAccessibilityPressed(
    keypadFlow: DisplayingSecureTouchKeypadFlow
  ) = action {
    // With the high-contrast feature on, the press records the current contrast and the TalkBack
    // state at that moment. Otherwise the keypad stays and the dialog is layered on. For example,
    // keypad(contrast=true) plus a press with the feature off gives keypad(contrast=true) with the
    // dialog. HideDialog then gives keypad(waiting=false, contrast=true) and the cancel output.
    nextState = if (features.isEnabled(HARDWARE_SECURE_TOUCH_HIGH_CONTRAST_MODE)) {
      SecureTouchState(
          ShowingSecureTouchModeSelectionScreen(
              keypadFlow.useHighContrastMode,
              accessibilitySettings.isTalkBackEnabled
          )
      )
    } else {
      SecureTouchState(
          bodyState = keypadFlow,
          additionalState = ShowingEnableAccessibleKeypadDialog
      )
    }
  }

  private fun handleSecureTouchResult(
    keypadResult: SecureTouchResult,
    keypadFlow: DisplayingSecureTouchKeypadFlow
  ) = action {
    // Only MadeKeypadActive changes state, clearing the layout wait while keeping contrast; every
    // result, that one included, is still emitted as output.
    if (keypadResult is MadeKeypadActive) {
      nextState = SecureTouchState(
          DisplayingSecureTouchKeypadFlow(
              isWaitingForLayout = false,
              useHighContrastMode = keypadFlow.useHighContrastMode
          )
      )
    }
    setOutput(keypadResult)
  }

  /**
   * Reached from both the dialog and the selection screen, and passes launchedFromDialog true,
   * unlike the false used when props start in accessibility mode.
   */
  private fun enableAccessibleKeypad() = action {
    nextState = SecureTouchState(
        DisplayingSecureTouchAccessibilityFlow(
            launchedFromDialog = true
        )
    )
  }

  private fun onHeadphoneConnectionStateChanged(
    renderState: SecureTouchState,
    screen: ShowingSecureTouchModeSelectionScreen,
    connected: Boolean
  ) = action {
    // Copies the state captured at render, so additionalState survives and only the finish flag
    // changes; a headset connect sets it true, a disconnect false.
    nextState = renderState.copy(
        bodyState = screen.copy(setTalkBackEnabledOnFinish = connected)
    )
  }
}
