package com.squareup.securetouch

import com.squareup.workflow.legacy.V2Screen

/**
 * Rendering for the screen layout that hosts the keypad, along with whether we're
 * waiting for the layout of the view that hosts the keypad.
 */
data class DisplayingKeypadScreen(
  val keypadRendering: V2Screen,
  val isWaitingForLayout: Boolean
) : V2Screen
