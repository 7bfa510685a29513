package com.squareup.securetouch

// Body state for the secure touch mode selection screen.
internal data class ShowingSecureTouchModeSelectionScreen(
  val useHighContrastMode: Boolean,
  val setTalkBackEnabledOnFinish: Boolean
) : BodyState()
