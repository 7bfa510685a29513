package com.squareup.loyaltycheckin

import io.reactivex.Observable

/** The buyer's button presses on the buyer-facing display, during check-in. */
interface LoyaltyFrontOfTransactionEvents {
  fun events(): Observable<FrontOfTransactionCheckInEvent>
}
