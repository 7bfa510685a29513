package com.squareup.protos.client.loyalty

import com.squareup.protos.client.coupons.Coupon
import com.squareup.protos.client.rolodex.Contact

/** A buyer's loyalty account: the token of its phone number, its customer and its points. */
data class LoyaltyAccount(
  val phone_token: String? = null,
  val contact: Contact? = null,
  val current_points: Int = 0
)

data class GetLoyaltyAccountFromMappingResponse(val loyalty_account: LoyaltyAccount? = null)

data class GetLoyaltyStatusForContactResponse(val loyalty_account: LoyaltyAccount? = null)

data class RedeemPointsResponse(val coupon: Coupon)

/** A reward of the program, bought with [points]. */
data class RewardTier(
  val name: String? = null,
  val coupon_definition_token: String? = null,
  val points: Int = 0
)
