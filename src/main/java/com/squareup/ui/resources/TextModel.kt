package com.squareup.ui.resources

import android.content.Context
import android.os.Parcelable
import androidx.annotation.StringRes
import kotlinx.android.parcel.Parcelize

/** Text for the screen, worked out in a context. */
interface TextModel<out T : CharSequence> : Parcelable {
  fun evaluate(context: Context): T
}

/** The text of a string resource. */
@Parcelize
data class ResourceString(@StringRes val resId: Int) : TextModel<String> {
  override fun evaluate(context: Context): String = context.getString(resId)
}

/** Text as given. */
@Parcelize
data class FixedText(val text: CharSequence) : TextModel<CharSequence> {
  override fun evaluate(context: Context): CharSequence = text
}
