package com.squareup.securetouch

/** What the secure-touch flow shows on its card. */
sealed class BodyState

/** What shows over the body. */
sealed class AdditionalState

/** The dialog that offers the accessible keypad. */
object ShowingEnableAccessibleKeypadDialog : AdditionalState()
