/*
 * Carries secure touch traffic both ways through two publish relays: one for reader events and
 * status, one for application events bound for the reader. A flag tracks whether secure touch is
 * on. Each enable or disable call updates the flag and publishes the matching status, and each
 * stream from eventsFromReader starts with a status. Touch and release callbacks always throw.
 */
package com.squareup.securetouchkeypad

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.dagger.AppScope
import com.squareup.dagger.SingleIn
import com.squareup.securetouch.SecureTouchApplicationEvent
import com.squareup.securetouch.SecureTouchDisabled
import com.squareup.securetouch.SecureTouchEnabled
import com.squareup.securetouch.SecureTouchFeature
import com.squareup.securetouch.SecureTouchFeatureEvent
import com.squareup.securetouch.SecureTouchPoint

import io.reactivex.Observable

import javax.inject.Inject

import timber.log.Timber

/**
 * An implementation of [SecureTouchFeature] that relays secure touch messages to and from the
 * card reader through its [eventsFromReader] and [eventsForReader] streams.
 */
@SingleIn(AppScope::class)
class RealSecureTouchFeature @Inject constructor() : SecureTouchFeature {
  /**
   * Publish relays keep no history, so events accepted before a subscription never reach it.
   */
  private val messagesFromReader = PublishRelay.create<SecureTouchFeatureEvent>()
  private val messagesToReader = PublishRelay.create<SecureTouchApplicationEvent>()

  private var isSecureTouchEnabled = false

  override fun eventsFromReader(): Observable<SecureTouchFeatureEvent> {
    // The status is read when this method is called, not when subscribed, so it is prepended as it
    // stood at that call.
    return messagesFromReader.startWith(secureTouchStatus)
  }

  override fun eventsForReader(): Observable<SecureTouchApplicationEvent> {
    return messagesToReader
  }

  override fun onSecureTouchFeatureEvent(event: SecureTouchFeatureEvent) {
    Timber.d("SecureTouchFeature: Received lcr event $event")
    messagesFromReader.accept(event)
  }

  override fun onSecureTouchEnabled() {
    Timber.d("RealSecureTouchFeature onSecureTouchEnabled")
    // The flag must change before publishing, since the status getter derives the event from it.
    isSecureTouchEnabled = true
    messagesFromReader.accept(secureTouchStatus)
  }

  override fun onSecureTouchDisabled() {
    Timber.d("RealSecureTouchFeature onSecureTouchDisabled")
    isSecureTouchEnabled = false
    messagesFromReader.accept(secureTouchStatus)
  }

  override fun onSecureTouchApplicationEvent(event: SecureTouchApplicationEvent) {
    messagesToReader.accept(event)
  }

  override fun onUnexpectedTouchEvent(secureTouchPoint: SecureTouchPoint) {
    throw IllegalStateException(
        "Received a touch down event. This should be impossible!")
  }

  override fun onUnexpectedReleaseEvent(secureTouchPoint: SecureTouchPoint) {
    throw IllegalStateException(
        "Received a touch up event. This should be impossible!")
  }

  private val secureTouchStatus: SecureTouchFeatureEvent
    get() = if (isSecureTouchEnabled) SecureTouchEnabled else SecureTouchDisabled
}
