/*
 * Passes finished PIN-entry results to the payment flow through a publish relay, which keeps no
 * past value.
 */
package com.squareup.securetouch

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import javax.inject.Inject

/** How each PIN entry ended, for the payment flow. */
interface SecureTouchResultRelay {
  fun results(): Observable<FinishedSecureTouchResult>
}

class SecureTouchWorkflowResultRelay @Inject constructor() : SecureTouchResultRelay {
  private val relay = PublishRelay.create<FinishedSecureTouchResult>()

  override fun results(): Observable<FinishedSecureTouchResult> = relay

  /**
   * Lives only on the concrete class, so holders of the interface can read results but not push
   * them.
   */
  fun accept(result: FinishedSecureTouchResult) = relay.accept(result)
}
