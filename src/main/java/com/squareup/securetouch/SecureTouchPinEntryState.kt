package com.squareup.securetouch

/** Which try at the PIN this is. */
sealed class SecureTouchPinEntryState

object PinFirstTry : SecureTouchPinEntryState()

object PinRetry : SecureTouchPinEntryState()

object PinLastTry : SecureTouchPinEntryState()

/** The card reader's request for a PIN. */
class SecureTouchPinRequestData(val pinEntryState: SecureTouchPinEntryState)
