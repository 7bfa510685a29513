package com.squareup.securetouch

/** The [BodyState] for the secure touch keypad flow. */
data class DisplayingSecureTouchKeypadFlow(
  val isWaitingForLayout: Boolean,
  val useHighContrastMode: Boolean
) : BodyState()
