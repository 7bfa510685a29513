/*
 * Holds an optional signature and an optional tip-on-signature selection as a Parcelable, so the
 * pair can be saved and restored.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.os.Parcelable
import com.squareup.checkoutflow.core.signature.SignatureOutput
import com.squareup.signature.SignatureAsJson
import kotlinx.android.parcel.Parcelize

@Parcelize data class SignatureState(
  val signature: SignatureAsJson?,
  val tipOnSigSelection: SignatureOutput.SubmitSignature.TipOnSigSelection?
) : Parcelable
