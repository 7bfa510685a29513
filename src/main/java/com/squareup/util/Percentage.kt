package com.squareup.util

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A percentage, such as 15 for 15%. */
@Parcelize
data class Percentage(val value: Double) : Parcelable {
  companion object {
    fun fromDouble(value: Double) = Percentage(value)

    /** No percentage counts as 0%. */
    fun fromNullableDouble(value: Double?) = Percentage(value ?: 0.0)

    /** The percentage of a rate, such as 15% for 0.15. */
    fun fromRate(rate: Double) = Percentage(rate * 100)
  }
}
