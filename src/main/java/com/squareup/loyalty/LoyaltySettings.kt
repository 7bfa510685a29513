package com.squareup.loyalty

import com.squareup.protos.client.loyalty.RewardTier

/** The merchant's loyalty program, as the server sets it. */
interface LoyaltySettings {
  val isLoyaltyProgramActive: Boolean

  /** The program's word for one point and for several, e.g. "Star" and "Stars". */
  val pointsTermSingular: String
  val pointsTermPlural: String

  fun rewardTiers(): List<RewardTier>?
}
