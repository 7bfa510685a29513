package com.squareup.checkoutflow.core.signature

import android.os.Parcelable
import com.squareup.protos.common.Money
import com.squareup.signature.SignatureAsJson
import com.squareup.util.Percentage
import kotlinx.android.parcel.Parcelize

/** What the signature step tells the payment flow. */
sealed class SignatureOutput {
  data class SetTip(val tipMoney: Money, val percentage: Percentage) : SignatureOutput()

  object ClearTip : SignatureOutput()

  data class SetSignature(val signature: SignatureAsJson) : SignatureOutput()

  object ClearSignature : SignatureOutput()

  /** The buyer is done: the [signature] and the tip picked on this screen, if any. */
  data class SubmitSignature(
    val signature: SignatureAsJson?,
    val tipSelection: TipOnSigSelection?
  ) : SignatureOutput() {
    @Parcelize
    data class TipOnSigSelection(
      val tipMoney: Money,
      val percentage: Percentage
    ) : Parcelable
  }

  /** The buyer cancelled; [canRetreat] says whether the flow may go back a step. */
  data class ExitSignature(val canRetreat: Boolean) : SignatureOutput()
}
