package com.squareup.loyalty

/** A customer's loyalty status, or the failure to get it. */
sealed class LoyaltyStatusResponse {
  sealed class GotStatus : LoyaltyStatusResponse() {
    data class HasLoyalty(
      val phoneToken: String,
      val currentPoints: Int
    ) : GotStatus()

    data object NoLoyalty : GotStatus()
  }

  data object ErrorRetrievingLoyalty : LoyaltyStatusResponse()
}
