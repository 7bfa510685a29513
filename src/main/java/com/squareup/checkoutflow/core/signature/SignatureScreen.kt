package com.squareup.checkoutflow.core.signature

import com.squareup.checkoutflow.core.signature.SignatureProps.CustomTipConfig
import com.squareup.signature.SignatureAsJson
import com.squareup.ui.resources.TextModel
import com.squareup.workflow.legacy.V2Screen
import java.util.Locale

/** The signature screen: the header with the amount, the signature box and the tip choices. */
data class SignatureScreen(
  val buyerLocale: Locale,
  val headerInformation: HeaderInformation,
  val signatureConfig: SignatureConfig,
  val agreementPhrase: CharSequence,
  val tipping: Tipping
) : V2Screen {
  data class HeaderInformation(
    val title: TextModel<CharSequence>,
    val subtitle: TextModel<CharSequence>?,
    val onCancelSignature: () -> Unit,
    val canCancel: Boolean
  )

  /** A null [onSubmitSignature] or [onClearSignature] means Done or Clear is not offered. */
  data class SignatureConfig(
    val onSetSignature: (SignatureAsJson) -> Unit,
    val onSubmitSignature: (() -> Unit)?,
    val onClearSignature: (() -> Unit)?,
    val hideSigBoxOnSubmit: Boolean
  )

  /** The text of the tip option at [index]. */
  data class TipOptionInfo(val text: CharSequence, val index: Int)

  sealed class Tipping {
    object NoTip : Tipping()

    data class HasTip(
      val onNoTip: () -> Unit,
      val onTipSelected: (Int) -> Unit,
      val onCustomTip: (CharSequence) -> Unit,
      val tipOptions: List<TipOptionInfo>,
      val customTipConfig: CustomTipConfig,
      val noTipText: TextModel<CharSequence>,
      val customTipText: TextModel<CharSequence>
    ) : Tipping()
  }
}
