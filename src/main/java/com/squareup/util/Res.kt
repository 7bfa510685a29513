package com.squareup.util

import android.content.res.Resources
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import com.squareup.phrase.Phrase

/** The app's resources, in the language of the context they come from. */
class Res(private val resources: Resources) {
  fun getString(@StringRes id: Int): String = resources.getString(id)

  fun getInteger(@IntegerRes id: Int): Int = resources.getInteger(id)

  fun phrase(@StringRes id: Int): Phrase = Phrase.from(resources, id)
}
