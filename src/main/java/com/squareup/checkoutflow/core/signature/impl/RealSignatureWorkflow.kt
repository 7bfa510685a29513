/*
 * Renders the signature step of checkout as a legacy screen and turns buyer taps into state
 * changes and outputs for the parent workflow. Each render reads the props and the current
 * SignatureState, builds tip controls only when the props ask for tipping on this screen, and
 * wires callbacks that send actions through the action sink. Setting or clearing a signature or a
 * tip updates the state and emits a matching SignatureOutput, while submit and exit only emit.
 * initialState can rebuild state from a parcelled snapshot, but snapshotState always writes an
 * empty one, so restoring from it yields the empty state.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.os.Parcel
import com.squareup.analytics.Analytics
import com.squareup.analytics.RegisterTapName
import com.squareup.checkoutflow.core.signature.SignatureOutput
import com.squareup.checkoutflow.core.signature.SignatureOutput.SubmitSignature.TipOnSigSelection
import com.squareup.checkoutflow.core.signature.SignatureProps
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig.NoTipSelectionOnSig
import com.squareup.checkoutflow.core.signature.SignatureProps.TipOnSigConfig.ShowTipSelectionOnSig
import com.squareup.checkoutflow.core.signature.SignatureScreen
import com.squareup.checkoutflow.core.signature.SignatureScreen.HeaderInformation
import com.squareup.checkoutflow.core.signature.SignatureScreen.SignatureConfig
import com.squareup.checkoutflow.core.signature.SignatureScreen.TipOptionInfo
import com.squareup.checkoutflow.core.signature.SignatureScreen.Tipping
import com.squareup.checkoutflow.core.signature.SignatureWorkflow
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo
import com.squareup.checkoutflow.datamodels.PaymentTypeInfo.PaymentInfo.TipSelection
import com.squareup.dagger.ActivityScope
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.money.MoneyLocaleHelper
import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption
import com.squareup.sdk.reader.api.R
import com.squareup.signature.SignatureAsJson
import com.squareup.text.PercentageFormatterFactory
import com.squareup.tutorialv2.TutorialCore
import com.squareup.ui.buyer.actionbar.BuyerActionBarTextCreator
import com.squareup.ui.resources.ResourceString
import com.squareup.ui.resources.TextModel
import com.squareup.user.MerchantCountryCodeProvider
import com.squareup.util.Device
import com.squareup.util.LocaleTextModel
import com.squareup.util.Percentage
import java.util.Locale
import javax.inject.Inject
import com.squareup.anvil.annotations.ContributesBinding
import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.Worker
import com.squareup.workflow.WorkflowAction
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.asLegacyScreen
import com.squareup.workflow.runningWorker

/** A [SignatureWorkflow] that shows a screen for collecting a signature.  */
@ContributesBinding(scope = ActivityScope::class, boundType = SignatureWorkflow::class)
class RealSignatureWorkflow @Inject constructor(
  private val device: Device,
  private val tutorialCore: TutorialCore,
  private val moneyLocaleHelper: MoneyLocaleHelper,
  private val analytics: Analytics,
  private val textCreator: BuyerActionBarTextCreator,
  private val countryCodeProvider: MerchantCountryCodeProvider,
  private val moneyLocaleFormatter: MoneyLocaleFormatter,
  private val percentageFormatterFactory: PercentageFormatterFactory
) : StatefulWorkflow<SignatureProps, SignatureState, SignatureOutput, Screen<*, *>>(),
  SignatureWorkflow {

  companion object {
    /**
     * Key for the tutorial side-effect worker. Because the key stays the same on every render, the
     * workflow runtime keeps one running worker rather than starting a new one each pass.
     */
    const val INIT_WORKER = "init worker"
  }

  /**
   * A missing or zero-length snapshot yields SignatureState(null, null), meaning no signature and
   * no tip. Otherwise the bytes are read back as a parcelled SignatureState, and the `!!` throws
   * if the parcel holds null.
   */
  override fun initialState(
    props: SignatureProps,
    snapshot: Snapshot?
  ) = snapshot?.bytes?.takeIf { it.size > 0 }?.run {
    Parcel.obtain().apply {
      // unmarshall leaves the read position at the end of the data, so it must be reset to 0
      // before reading, or the read would find nothing.
      unmarshall(toByteArray(), 0, size)
      setDataPosition(0)
    }.let { parcel ->
      parcel.readParcelable<SignatureState>(Snapshot::class.java.classLoader)!!.also {
        // The parcel is recycled only after the state has been read out of it.
        parcel.recycle()
      }
    }
  } ?: SignatureState(null, null)

  /**
   * Since this is always empty, the takeIf check in initialState rejects it and state restarts
   * with no signature and no tip.
   */
  @Suppress("EXPERIMENTAL_API_USAGE")
  override fun snapshotState(state: SignatureState) = Snapshot.EMPTY

  override fun render(
    props: SignatureProps,
    state: SignatureState,
    context: RenderContext<SignatureState, in SignatureOutput>
  ): Screen<*, *> {
    // Posts the tutorial event through init() as a keyed side effect, so it fires once while this
    // screen keeps rendering, not once per render.
    context.runningWorker(Worker.createSideEffect { init() }, INIT_WORKER)

    val tipping: Tipping = when (val tipOnSigConfig = props.tipOnSigConfig) {
      is NoTipSelectionOnSig -> Tipping.NoTip

      is ShowTipSelectionOnSig -> {
        // Instruction texts differ depending on whether an auto gratuity was already applied.
        val (noTipText, customTipText) = when (props.autoGratuity) {
          is PaymentTypeInfo.AutoGratuity.HasAutoGratuity -> Pair(
              LocaleTextModel(props.buyerLocale, ResourceString(R.string.buyer_tip_no_additional_tip)),
              LocaleTextModel(props.buyerLocale, ResourceString(R.string.buyer_tip_additional_tip))
          )
          is PaymentTypeInfo.AutoGratuity.NoAutoGratuity -> Pair(
              LocaleTextModel(props.buyerLocale, ResourceString(R.string.buyer_tip_no_tip)),
              LocaleTextModel(props.buyerLocale, ResourceString(R.string.buyer_tip_custom))
          )
        }

        // The index passed to the second callback is the position in tipOptions. getTipOptionInfo
        // keeps that same order, so setTip looks up the option that was shown at that position.
        Tipping.HasTip(
          { context.actionSink.send(outputClearTip()) },
          { index -> context.actionSink.send(setTip(tipOnSigConfig.tipOptions, index)) },
          { tip -> context.actionSink.send(setCustomTip(props, tip)) },
          getTipOptionInfo(tipOnSigConfig.tipOptions, props.buyerLocale),
          tipOnSigConfig.customTipConfig,
          noTipText,
          customTipText
        )
      }
    }

    // Cancelling is offered only when there is no tip selection on this screen; in that case the
    // config decides. With tip selection shown, cancel is always off.
    val canRetreat = when (val tipOnSigConfig = props.tipOnSigConfig) {
      is NoTipSelectionOnSig -> tipOnSigConfig.canRetreat
      is ShowTipSelectionOnSig -> false
    }

    return SignatureScreen(
        buyerLocale = props.buyerLocale,
        headerInformation = HeaderInformation(
            title = getTitle(state, props),
            subtitle = getSubtitle(state, props),
            onCancelSignature = { context.actionSink.send(outputExitSignature(canRetreat)) },
            canCancel = canRetreat
        ),
        signatureConfig = SignatureConfig(
            onSetSignature = { signature -> context.actionSink.send(outputSetSignature(signature)) },
            onSubmitSignature = if (props.isCustomerPresent && state.signature == null) {
              null
            } else {
              {
                // The lambda captures the signature and tip from this render's state, which is
                // rebuilt after each action, so it sends the latest values.
                context.actionSink.send(
                    outputSubmitSignature(state.signature, state.tipOnSigSelection)
                )
              }
            },
            onClearSignature = if (state.signature != null) {
              { context.actionSink.send(outputClearSignature()) }
            } else {
              // A null callback hides the clear action when there is no signature to clear.
              null
            },
            hideSigBoxOnSubmit = props.isCustomerPresent
        ),
        agreementPhrase = props.agreementPhrase,
        tipping = tipping
    ).asLegacyScreen()
  }

  private fun init() {
    tutorialCore.post("Shown SignScreen")
  }

  /**
   * The title reflects the tip chosen so far, taken from getTipSelection.
   */
  private fun getTitle(
    state: SignatureState,
    props: SignatureProps
  ): TextModel<CharSequence> {
    return textCreator.createTitle(
        buyerLocale = props.buyerLocale,
        tenderedAmount = props.tenderedAmount,
        tipSelection = getTipSelection(state, props)
    )
  }

  private fun getSubtitle(
    state: SignatureState,
    props: SignatureProps
  ): TextModel<CharSequence>? {
    // If a tip exists, the text creator builds the subtitle. Otherwise an "add a tip" prompt
    // appears only when tipping is on this screen and the device is a tablet of at least 10
    // inches; in every other case there is no subtitle.
    val selection = getTipSelection(state, props)
    return if (selection is TipSelection.HasTip) textCreator.createSubtitle(
        buyerLocale = props.buyerLocale,
        autoGratuity = props.autoGratuity,
        tipSelection = selection,
        tenderedAmount = props.tenderedAmount,
        countryCode = countryCodeProvider.countryCode
    ) else {
      if (props.tipOnSigConfig is ShowTipSelectionOnSig && device.isTabletAtLeast10Inches) {
        ResourceString(R.string.buyer_add_a_tip)
      } else null
    }
  }

  private fun getTipSelection(
    state: SignatureState,
    props: SignatureProps
  ): TipSelection {
    // With no tip selection on this screen, the tip comes from the props. With tip selection
    // shown, it comes from state, and only the money amount is kept.
    return when (val tipOnSigConfig = props.tipOnSigConfig) {
      is NoTipSelectionOnSig -> tipOnSigConfig.tipSelection

      is ShowTipSelectionOnSig -> {
        state.tipOnSigSelection?.let {
          TipSelection.HasTip(it.tipMoney)
        } ?: TipSelection.NoTip
      }
    }
  }

  private fun getTipOptionInfo(
    tipOptions: List<TipOption>,
    buyerLocale: Locale
  ): List<TipOptionInfo> {
    // Each option whose percentage is set is shown as a formatted percent; an option without a
    // percentage shows its tip_money in SHORTER mode.
    val percentageFormatter = percentageFormatterFactory.create(buyerLocale)
    return tipOptions.mapIndexed { index, tipOption ->
      val textToDisplay: CharSequence = when {
        tipOption.percentage != null -> percentageFormatter.format(
            Percentage.fromDouble(tipOption.percentage)
        )
        else -> moneyLocaleFormatter.format(
            tipOption.tip_money,
            buyerLocale,
            MoneyLocaleFormatter.Mode.SHORTER
        )
      }
      TipOptionInfo(textToDisplay, index)
    }
  }

  // Actions
  private fun setTip(
    tipOptions: List<TipOption>,
    index: Int
  ): WorkflowAction<SignatureState, SignatureOutput> {
    // The index must be within tipOptions, or the lookup throws.
    val tipOption = tipOptions[index]

    analytics.logTap(RegisterTapName.TIP_SELECTED_AMOUNT)

    return outputSetTip(tipOption.tip_money, Percentage.fromNullableDouble(tipOption.percentage))
  }

  private fun setCustomTip(
    props: SignatureProps,
    tip: CharSequence
  ): WorkflowAction<SignatureState, SignatureOutput> {
    // Text that cannot be parsed as money clears any tip instead of setting one.
    val tipMoney = moneyLocaleHelper.extractMoney(tip) ?: return outputClearTip()

    // The percentage is the custom tip divided by the tendered amount. For example, a tip of 300
    // on a tendered 1500 gives a rate of 0.2, which is 20%.
    val percentage = Percentage.fromRate(
        tipMoney.amount.toDouble() / props.tenderedAmount.amount
            .toDouble()
    )

    analytics.logTap(RegisterTapName.TIP_CUSTOM_AMOUNT)

    return outputSetTip(tipMoney, percentage)
  }

  // Outputs
  private fun outputSetTip(
    tipMoney: Money,
    percentage: Percentage
  ): WorkflowAction<SignatureState, SignatureOutput> {
    // The selection is stored in state so that the title, the subtitle and a later submit all see
    // it, and it is also reported to the parent.
    return action {
      nextState = nextState.copy(
          tipOnSigSelection = TipOnSigSelection(
              tipMoney = tipMoney,
              percentage = percentage
          )
      )
      setOutput(SignatureOutput.SetTip(tipMoney, percentage))
    }
  }

  private fun outputClearTip(): WorkflowAction<SignatureState, SignatureOutput> = action {
    // Clearing the tip makes getTipSelection return NoTip on the next render.
    nextState = nextState.copy(tipOnSigSelection = null)
    setOutput(SignatureOutput.ClearTip)
  }

  private fun outputSetSignature(signature: SignatureAsJson): WorkflowAction<SignatureState, SignatureOutput> =
    action {
      // A stored signature enables submit and the clear action on the next render.
      nextState = nextState.copy(signature = signature)
      setOutput(SignatureOutput.SetSignature(signature))
    }

  private fun outputClearSignature(): WorkflowAction<SignatureState, SignatureOutput> = action {
    nextState = nextState.copy(signature = null)
    setOutput(SignatureOutput.ClearSignature)
  }

  private fun outputSubmitSignature(
    signature: SignatureAsJson?,
    tipSelection: TipOnSigSelection?
  ): WorkflowAction<SignatureState, SignatureOutput> = action {
    // Submit leaves the state unchanged and only hands the current signature and tip to the
    // parent.
    setOutput(SignatureOutput.SubmitSignature(signature = signature, tipSelection = tipSelection))
  }

  private fun outputExitSignature(canRetreat: Boolean): WorkflowAction<SignatureState, SignatureOutput> =
    action {
      // The output carries canRetreat as computed in render, so the parent can tell which case it
      // is in.
      setOutput(SignatureOutput.ExitSignature(canRetreat))
    }
}
