package com.squareup.loyaltycheckin

import com.squareup.analytics.AnalyticsEvent
import com.squareup.loyalty.CartRewardState
import com.squareup.protos.client.coupons.Coupon
import com.squareup.protos.client.rolodex.Contact

/** How long an error screen stays before it closes. */
const val ERROR_AUTOCLOSE_MS = 5_000L

/** How long phone entry waits for the buyer before it gives up. */
const val PHONE_INACTIVITY_AUTOCLOSE_MS = 30_000L

/** How long the welcome screen stays. */
const val WELCOME_AUTOCLOSE_MS = 5_000L

/** How long the checked-in screens wait for the buyer before they close. */
const val CHECKED_IN_INACTIVITY_AUTOCLOSE_MS = 30_000L

/** How long the redeemed reward screen stays. */
const val REDEEMED_REWARD_AUTOCLOSE_MS = 5_000L

/** Props of the check-in: the customer the seller already put on the sale, and the cart's rewards. */
data class FrontOfTransactionCheckInInput(
  val contactAddedToSale: Contact?,
  val cartRewardState: CartRewardState
)

/** Where the check-in is. */
sealed class FrontOfTransactionCheckInState {
  data class CheckingExistingContactAddedToSale(val contact: Contact) : FrontOfTransactionCheckInState()
  data object ErrorCheckingExistingContactAddedToSale : FrontOfTransactionCheckInState()
  data class EnteringPhone(val previouslyEnteredPhoneNumber: String?) : FrontOfTransactionCheckInState()
  data class LookingUpPhone(val phoneNumber: String) : FrontOfTransactionCheckInState()
  data class WelcomeScreen(val data: CheckedInData) : FrontOfTransactionCheckInState()
  data object NewLoyaltyAccount : FrontOfTransactionCheckInState()
  data class ErrorLookingUpPhone(val phoneNumber: String) : FrontOfTransactionCheckInState()
  data class RewardCarousel(val data: CheckedInData) : FrontOfTransactionCheckInState()
}

/** The buyer found by the check-in, with the points of their loyalty account. */
data class CheckedInData(
  val phoneToken: String,
  val points: Int,
  val contact: Contact
)

/** What the sale must do: attach the buyer, apply or remove reward coupons, or close the check-in. */
sealed class FrontOfTransactionCheckInOutput {
  data class ContactCheckedIn(val contact: Contact) : FrontOfTransactionCheckInOutput()
  data object Exit : FrontOfTransactionCheckInOutput()

  /** The buyer gave back these coupons; their points are refunded, giving [newBalance]. */
  data class RemoveCoupon(
    val couponTokens: List<String>,
    val newBalance: Int
  ) : FrontOfTransactionCheckInOutput()

  /** The buyer redeemed points for [coupon]. */
  data class ApplyCoupon(
    val currentContact: Contact,
    val coupon: Coupon,
    val rewardName: String
  ) : FrontOfTransactionCheckInOutput()
}

/** What the buyer-facing display shows. */
sealed class FrontOfTransactionCheckInScreenData {
  data object LoadingScreenData : FrontOfTransactionCheckInScreenData()
  data class ErrorScreenData(val errorMessage: String) : FrontOfTransactionCheckInScreenData()
  data class EnterPhoneScreenData(
    val phoneNumber: String?,
    val subtitle: String
  ) : FrontOfTransactionCheckInScreenData()

  data class WelcomeScreenData(
    val subtitle: String,
    val autoCloseTimeMs: Long
  ) : FrontOfTransactionCheckInScreenData()

  data object NewLoyaltyAccountScreenData : FrontOfTransactionCheckInScreenData()
  data class RewardCarouselScreenData(
    val balance: String,
    val rewards: List<Tier>
  ) : FrontOfTransactionCheckInScreenData()

  /** The quantity editor of one tier, with what its buttons may do. */
  data class EditRewardTierScreenData(
    val tier: Tier,
    val hasChanges: Boolean,
    val quantity: Int,
    val canDecrement: Boolean,
    val canIncrement: Boolean
  ) : FrontOfTransactionCheckInScreenData()

  data class RewardRedeemedScreenData(
    val text: String,
    val autoCloseTimeMs: Long
  ) : FrontOfTransactionCheckInScreenData()
}

/** The buyer's button presses on the buyer-facing display. */
sealed class FrontOfTransactionCheckInEvent {
  data object Done : FrontOfTransactionCheckInEvent()
  data class SubmitPhoneNumber(val phoneNumber: String) : FrontOfTransactionCheckInEvent()
  data class RedeemReward(val tier: Tier) : FrontOfTransactionCheckInEvent()
  data class ShowEditRewardTier(val tierIndex: Int, val quantity: Int) : FrontOfTransactionCheckInEvent()
  data class UpdateRewardTierQuantity(val quantity: Int) : FrontOfTransactionCheckInEvent()
  data object ConfirmEditRewardTier : FrontOfTransactionCheckInEvent()
}

/** Analytics of the check-in. */
enum class CheckInAnalyticEvent : AnalyticsEvent {
  CancelPhoneEntry,
  ErrorEnteringPhone,
  ViewNewAccount,
  ViewRewardCarousel,
  RedeemReward,
  ErrorRedeemingReward,
  ExitRewardCarousel
}
