/*
 * Writes a debug line naming the class of the PIN entry state when entry starts. Instances come
 * only from the injectable Factory, since the constructor is private.
 */
package com.squareup.securetouch

import javax.inject.Inject
import timber.log.Timber

/** Logs the steps of secure-touch PIN entry. */
class SecureTouchAnalyticsLogger private constructor() {
  fun logStart(pinEntryState: SecureTouchPinEntryState) {
    Timber.d("Secure touch PIN entry started: %s", pinEntryState.javaClass.simpleName)
  }

  class Factory @Inject constructor() {
    fun create() = SecureTouchAnalyticsLogger()
  }
}
