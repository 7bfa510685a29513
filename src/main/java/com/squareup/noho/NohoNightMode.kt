package com.squareup.noho

import android.content.Context
import android.view.ContextThemeWrapper
import com.squareup.sdk.reader.api.R

/** This context with the dark, high-contrast theme. */
fun Context.nohoNightMode(): Context = ContextThemeWrapper(this, R.style.Theme_Noho_Night)
