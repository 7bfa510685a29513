package com.squareup.locale

import com.squareup.util.Res

/** The resources of the language that a screen is to show. */
class LocaleOverrideFactory(val res: Res)
