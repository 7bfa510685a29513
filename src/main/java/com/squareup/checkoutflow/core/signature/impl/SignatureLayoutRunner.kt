/*
 * Applies each SignatureScreen rendering to the signature layout's views, setting listeners again
 * on each call so they use the newest rendering's callbacks. The header, the signature box and the
 * agreement are set first. When the rendering has a tip, the option buttons are rebuilt and the
 * no-tip and custom-tip controls are bound; otherwise that section is hidden.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.checkoutflow.core.signature.SignatureScreen
import com.squareup.checkoutflow.core.signature.SignatureScreen.Tipping
import com.squareup.sdk.reader.api.R
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment
import com.squareup.workflow.ui.ViewFactory

/** Shows the [SignatureScreen]: the header, the signature box with Clear and Done, and the tips. */
class SignatureLayoutRunner(private val view: View) : LayoutRunner<SignatureScreen> {
  /**
   * The views are looked up once, when the binding constructs the runner for an inflated layout.
   */
  private val title: TextView = view.findViewById(R.id.signature_title)
  private val subtitle: TextView = view.findViewById(R.id.signature_subtitle)
  private val cancel: View = view.findViewById(R.id.signature_cancel)
  private val pad: SignaturePadView = view.findViewById(R.id.signature_pad)
  private val clear: View = view.findViewById(R.id.signature_clear)
  private val done: View = view.findViewById(R.id.signature_done)
  private val agreement: TextView = view.findViewById(R.id.signature_agreement)
  private val tipping: View = view.findViewById(R.id.signature_tipping)
  private val tipOptions: ViewGroup = view.findViewById(R.id.signature_tip_options)
  private val noTip: TextView = view.findViewById(R.id.signature_no_tip)
  private val customTip: EditText = view.findViewById(R.id.signature_custom_tip)

  override fun showRendering(
    rendering: SignatureScreen,
    viewEnvironment: ViewEnvironment
  ) {
    val context = view.context
    val header = rendering.headerInformation
    // Text models are resolved against the view's context.
    title.text = header.title.evaluate(context)
    subtitle.text = header.subtitle?.evaluate(context)
    // A null subtitle hides the view rather than leaving an empty line.
    subtitle.visibility = if (header.subtitle == null) View.GONE else View.VISIBLE
    cancel.visibility = if (header.canCancel) View.VISIBLE else View.GONE
    cancel.setOnClickListener { header.onCancelSignature() }

    val signature = rendering.signatureConfig
    // The pad calls this after each finished stroke, passing the whole signature.
    pad.onSignature = signature.onSetSignature
    // The workflow holds no signature (yet, or after Clear): the box is blank.
    if (signature.onClearSignature == null) pad.clear()
    clear.visibility = if (signature.onClearSignature == null) View.GONE else View.VISIBLE
    clear.setOnClickListener { signature.onClearSignature?.invoke() }
    // Done stays disabled until the rendering supplies a submit callback.
    done.isEnabled = signature.onSubmitSignature != null
    done.setOnClickListener {
      // With hideSigBoxOnSubmit, the pad turns invisible, keeping its space, before the submit
      // callback runs.
      if (signature.hideSigBoxOnSubmit) pad.visibility = View.INVISIBLE
      signature.onSubmitSignature?.invoke()
    }
    agreement.text = rendering.agreementPhrase

    val tips = rendering.tipping
    tipping.visibility = if (tips is Tipping.HasTip) View.VISIBLE else View.GONE
    // With no tip, the rest of this method is skipped.
    if (tips !is Tipping.HasTip) return
    // Drops the previous rendering's buttons so the options don't pile up.
    tipOptions.removeAllViews()
    for (option in tips.tipOptions) {
      val button = Button(context).apply {
        text = option.text
        // Reports the option's own index from TipOptionInfo, not its position among the buttons.
        setOnClickListener { tips.onTipSelected(option.index) }
      }
      // Zero width with weight 1, so a horizontal LinearLayout gives each button an equal share,
      // for example a third each for three options.
      tipOptions.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    noTip.text = tips.noTipText.evaluate(context)
    noTip.setOnClickListener { tips.onNoTip() }
    customTip.visibility = if (tips.customTipConfig.allowCustomTip) View.VISIBLE else View.GONE
    customTip.hint = tips.customTipText.evaluate(context)
    // Any editor action, such as the keyboard's Done, sends the raw text. Returning true marks the
    // action as handled.
    customTip.setOnEditorActionListener { _, _, _ ->
      tips.onCustomTip(customTip.text.toString())
      true
    }
  }

  /**
   * As the companion, the class itself is the ViewFactory: it inflates signature_view and builds a
   * runner on that view.
   */
  companion object : ViewFactory<SignatureScreen> by LayoutRunner.Binding(
      SignatureScreen::class,
      R.layout.signature_view,
      ::SignatureLayoutRunner
  )
}
