package com.squareup.securetouch

/**
 * The [BodyState] for the secure touch accessibility flow.
 *
 * [launchedFromDialog] is true when the flow was launched from a dialog.
 */
data class DisplayingSecureTouchAccessibilityFlow(
  val launchedFromDialog: Boolean
) : BodyState()
