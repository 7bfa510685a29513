package com.squareup.securetouch

/** What the card reader reports about secure touch. */
interface SecureTouchFeatureEvent

object SecureTouchEnabled : SecureTouchFeatureEvent

object SecureTouchDisabled : SecureTouchFeatureEvent

/** The reader cannot go on with PIN entry. */
object SecureTouchFailure : SecureTouchFeatureEvent

/** A key the buyer pressed on the reader's secure keypad. Digits stay on the reader. */
interface SecureTouchKeyPressEvent : SecureTouchFeatureEvent

object KeypadDigitPressed : SecureTouchKeyPressEvent

object KeypadDeletePressed : SecureTouchKeyPressEvent

object SecureTouchUserDone : SecureTouchKeyPressEvent

object SecureTouchUserCancelled : SecureTouchKeyPressEvent

object KeypadAccessibilityPressed : SecureTouchKeyPressEvent

/** A press the reader does not take, such as Done with too few digits. */
object KeypadInvalidAction : SecureTouchKeyPressEvent
