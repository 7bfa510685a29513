package com.squareup.loyalty

import com.squareup.protos.client.loyalty.RewardTier

/** The program's reward tiers, each with the coupons of it that are on the cart. */
data class CartRewardState(val rewardTiers: List<RewardTierState>) {
  data class RewardTierState(
    val rewardTier: RewardTier,
    val appliedCouponTokens: List<String>
  )
}
