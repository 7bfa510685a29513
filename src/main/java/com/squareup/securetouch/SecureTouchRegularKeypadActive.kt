package com.squareup.securetouch

// Active keypad with the coordinates of each key and the size of the view
data class SecureTouchRegularKeypadActive(
  override val keyCoordinates: Map<SecureKey?, SecureTouchRect>,
  val viewHeight: Int,
  val viewWidth: Int
) : SecureTouchKeypadActive(keyCoordinates, null)
