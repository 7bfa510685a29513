// Stand-in for the buyer-facing display, a device this project does not have: it shows the
// check-in screens it is sent (keeps the one shown, and prints each new one) and turns the buyer's presses
// on the buttons of the screen shown into check-in events.
package buyerdisplay

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.ConfirmEditRewardTier
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.Done
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.RedeemReward
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.ShowEditRewardTier
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.SubmitPhoneNumber
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInEvent.UpdateRewardTierQuantity
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.EditRewardTierScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.EnterPhoneScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.RewardCarouselScreenData
import com.squareup.loyaltycheckin.LoyaltyFrontOfTransactionEvents
import com.squareup.loyaltycheckin.Tier.TierState.Redeemable
import com.squareup.loyaltycheckin.Tier.TierState.RedeemedQuantity
import io.reactivex.Observable

class BuyerDisplay : LoyaltyFrontOfTransactionEvents {
  private val presses = PublishRelay.create<FrontOfTransactionCheckInEvent>()

  /** The screen shown. */
  var screen: FrontOfTransactionCheckInScreenData? = null
    private set

  override fun events(): Observable<FrontOfTransactionCheckInEvent> = presses

  fun show(screen: FrontOfTransactionCheckInScreenData) {
    // The same screen sent again changes nothing on the display.
    if (this.screen == screen) return
    this.screen = screen
    println("Buyer display shows $screen")
  }

  fun done() = presses.accept(Done)

  /** Types [phoneNumber] on the phone entry screen and submits it. */
  fun enterPhoneNumber(phoneNumber: String) {
    check(screen is EnterPhoneScreenData)
    presses.accept(SubmitPhoneNumber(phoneNumber))
  }

  /** Presses the redeem button of a redeemable reward card on the carousel. */
  fun redeem(tierIndex: Int) {
    val tier = (screen as RewardCarouselScreenData).rewards[tierIndex]
    check(tier.tierState == Redeemable)
    presses.accept(RedeemReward(tier))
  }

  /** Opens the quantity editor of a reward card, starting at the coupons it has on the cart. */
  fun editTier(tierIndex: Int) {
    val tier = (screen as RewardCarouselScreenData).rewards[tierIndex]
    val quantity = (tier.tierState as? RedeemedQuantity)?.appliedCouponTokens?.size ?: 0
    presses.accept(ShowEditRewardTier(tierIndex, quantity))
  }

  /** Presses minus (-1) or plus (+1) in the quantity editor, when that button is enabled. */
  fun changeQuantity(by: Int) {
    val editor = screen as EditRewardTierScreenData
    check(if (by < 0) editor.canDecrement else editor.canIncrement)
    presses.accept(UpdateRewardTierQuantity(editor.quantity + by))
  }

  fun confirm() {
    check(screen is EditRewardTierScreenData)
    presses.accept(ConfirmEditRewardTier)
  }
}
