package com.squareup.signature

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A signature as the strokes drawn, in JSON: a list of strokes, each a list of [x, y] points. */
@Parcelize
data class SignatureAsJson(val json: String) : Parcelable
