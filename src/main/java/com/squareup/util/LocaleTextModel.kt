package com.squareup.util

import android.content.Context
import android.content.res.Configuration
import com.squareup.ui.resources.TextModel
import kotlinx.android.parcel.Parcelize
import java.util.Locale

/** [text] in the language of [locale], such as the buyer's, whatever the app's own. */
@Parcelize
data class LocaleTextModel(
  val locale: Locale,
  val text: TextModel<CharSequence>
) : TextModel<CharSequence> {
  override fun evaluate(context: Context): CharSequence = text.evaluate(context.inLocale(locale))
}

/** This context with the resources of [locale]. */
fun Context.inLocale(locale: Locale): Context =
  createConfigurationContext(Configuration(resources.configuration).apply { setLocale(locale) })
