/*
 * Declares both directions of the reader's secure-touch channel: one stream each way, plus calls
 * that take reader reports, app events, and unexpected touches or releases at a point.
 */
package com.squareup.securetouch

import io.reactivex.Observable

/** The app's side of the card reader's secure-touch channel. */
interface SecureTouchFeature {
  fun eventsFromReader(): Observable<SecureTouchFeatureEvent>
  fun eventsForReader(): Observable<SecureTouchApplicationEvent>
  fun onSecureTouchFeatureEvent(event: SecureTouchFeatureEvent)
  fun onSecureTouchEnabled()
  fun onSecureTouchDisabled()
  fun onSecureTouchApplicationEvent(event: SecureTouchApplicationEvent)
  fun onUnexpectedTouchEvent(secureTouchPoint: SecureTouchPoint)
  fun onUnexpectedReleaseEvent(secureTouchPoint: SecureTouchPoint)
}
