package com.squareup.loyaltycheckin

import android.os.Parcelable
import com.squareup.loyalty.CartRewardState
import com.squareup.protos.client.rolodex.Contact
import kotlinx.android.parcel.Parcelize

/** Props of the reward carousel: the checked-in buyer's account and the cart's rewards. */
data class RewardCarouselProps(
  val phoneToken: String,
  val points: Int,
  val contact: Contact,
  val cartRewardState: CartRewardState
)

/** Where the reward carousel is. */
sealed class RewardCarouselState : Parcelable {
  @Parcelize data object RewardCarousel : RewardCarouselState()

  @Parcelize data class EditingRewardTier(
    val tierIndex: Int,
    val newQuantity: Int
  ) : RewardCarouselState()

  @Parcelize data class RedeemingReward(val tier: Tier) : RewardCarouselState()

  @Parcelize data class RewardRedeemed(val tier: Tier) : RewardCarouselState()

  @Parcelize data object ErrorRedeemingReward : RewardCarouselState()
}

/** One reward tier as the display shows it: its name, its price in points and whether it is redeemable. */
@Parcelize
data class Tier(
  val name: String,
  val couponDefinitionToken: String,
  val pointsText: String,
  val tierState: TierState
) : Parcelable {
  sealed class TierState : Parcelable {
    /** Coupons of the tier are on the cart; [message] says how many. */
    @Parcelize data class RedeemedQuantity(
      val appliedCouponTokens: List<String>,
      val message: String
    ) : TierState()

    @Parcelize data object Redeemed : TierState()

    @Parcelize data object Redeemable : TierState()

    @Parcelize data object NotEnoughPoints : TierState()
  }
}
