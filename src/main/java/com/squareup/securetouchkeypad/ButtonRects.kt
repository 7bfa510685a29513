package com.squareup.securetouchkeypad

import com.squareup.securetouch.SecureTouchRect

/**
 * Contains [cancelButtonRect] [accessibilityButtonRect] and [doneButtonRect]
 * and [deleteButtonRect]. Only [deleteButtonRect] may be null.
 */
internal data class ButtonRects(
  val cancelButtonRect: SecureTouchRect,
  val accessibilityButtonRect: SecureTouchRect,
  val doneButtonRect: SecureTouchRect,
  val deleteButtonRect: SecureTouchRect?
)
