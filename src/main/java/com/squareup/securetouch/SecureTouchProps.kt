package com.squareup.securetouch

data class SecureTouchProps(
  val pinEntryState: SecureTouchPinEntryState,
  val secureTouchMode: SecureTouchMode
)

/** The keypad the buyer uses: the regular one, or the accessible one. */
sealed class SecureTouchMode {
  object RegularMode : SecureTouchMode()
  object AccessibilityMode : SecureTouchMode()
}

/** The mode in which PIN entry starts, kept across tries. */
interface CurrentSecureTouchMode {
  val secureTouchMode: SecureTouchMode
}

class RealCurrentSecureTouchMode : CurrentSecureTouchMode {
  override val secureTouchMode: SecureTouchMode = SecureTouchMode.RegularMode
}
