package com.squareup.securetouch

import io.reactivex.Observable
import javax.inject.Inject

/** Carries secure-touch events between the card reader and [SecureTouchFeature]. */
interface SecureTouchEventForwarding {
  /** What the reader reports. */
  fun forwardFromReader(event: SecureTouchFeatureEvent)

  /** What the app sends the reader. */
  fun eventsForReader(): Observable<SecureTouchApplicationEvent>
}

class RealSecureTouchEventForwarding @Inject constructor(
  private val feature: SecureTouchFeature
) : SecureTouchEventForwarding {
  override fun forwardFromReader(event: SecureTouchFeatureEvent) = when (event) {
    SecureTouchEnabled -> feature.onSecureTouchEnabled()
    SecureTouchDisabled -> feature.onSecureTouchDisabled()
    else -> feature.onSecureTouchFeatureEvent(event)
  }

  override fun eventsForReader(): Observable<SecureTouchApplicationEvent> = feature.eventsForReader()
}
