package com.squareup.loyalty

import com.squareup.protos.client.loyalty.GetLoyaltyAccountFromMappingResponse
import com.squareup.protos.client.loyalty.GetLoyaltyStatusForContactResponse
import com.squareup.protos.client.loyalty.RedeemPointsResponse
import io.reactivex.Single

/** The loyalty server's calls that check-in makes. A failed call ends the Single with its error. */
interface LoyaltyService {
  /** The loyalty account that [phoneNumber] maps to, if any. */
  fun getLoyaltyAccountFromMapping(phoneNumber: String): Single<GetLoyaltyAccountFromMappingResponse>

  /** The loyalty account of the customer, if any. */
  fun getLoyaltyStatusForContact(contactToken: String): Single<GetLoyaltyStatusForContactResponse>

  /** Takes the tier's points from the account of [phoneToken] and issues its coupon. */
  fun redeemPoints(
    couponDefinitionToken: String,
    phoneToken: String,
    cartToken: String?
  ): Single<RedeemPointsResponse>
}
