/*
 * Runs the front-of-transaction loyalty check-in workflow against a fake loyalty server and buyer
 * display, with the main looper driving its timers. start cancels the previous sale's scope,
 * renders the workflow with the sale's contact and cart, forwards each rendering to the display,
 * and records outputs. Tests then act through the display and check its screen, the outputs and
 * the logged analytics. pass advances the looper clock to fire auto-close timers. One test
 * restores the reward carousel from a snapshot directly.
 */
package com.squareup.loyaltycheckin

import android.os.Looper
import com.squareup.idle
import com.squareup.loyalty.CartRewardState
import com.squareup.loyalty.CartRewardState.RewardTierState
import com.squareup.loyalty.LoyaltyServiceHelper
import com.squareup.loyalty.PointsTermsFormatter
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.CancelPhoneEntry
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ErrorEnteringPhone
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ExitRewardCarousel
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ViewNewAccount
import com.squareup.loyaltycheckin.CheckInAnalyticEvent.ViewRewardCarousel
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.ApplyCoupon
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.ContactCheckedIn
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.Exit
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInOutput.RemoveCoupon
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.EditRewardTierScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.EnterPhoneScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.ErrorScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.NewLoyaltyAccountScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.RewardCarouselScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.RewardRedeemedScreenData
import com.squareup.loyaltycheckin.FrontOfTransactionCheckInScreenData.WelcomeScreenData
import com.squareup.loyaltycheckin.Tier.TierState.NotEnoughPoints
import com.squareup.loyaltycheckin.Tier.TierState.Redeemable
import com.squareup.loyaltycheckin.Tier.TierState.RedeemedQuantity
import com.squareup.protos.client.coupons.Coupon
import com.squareup.protos.client.loyalty.RewardTier
import com.squareup.protos.client.rolodex.Contact
import com.squareup.settings.server.Features.Feature.DISCOUNT_APPLY_MULTIPLE_COUPONS
import com.squareup.ui.main.PaymentUiGraph
import com.squareup.util.Res
import com.squareup.workflow1.renderWorkflowIn
import com.squareup.workflow1.ui.toSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AnalyticsLog
import server.FeatureFlags
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoyaltyCheckInTest {
  private val app = PaymentUiGraph.get(RuntimeEnvironment.getApplication())
  private val server = app.loyaltyCheckIn.loyaltyServer
  private val display = app.loyaltyCheckIn.buyerDisplay
  private val analytics = (app.analytics as AnalyticsLog).logged
  private val outputs = mutableListOf<FrontOfTransactionCheckInOutput>()
  /**
   * Scope of the running sale, kept so the next start can cancel it before rendering again.
   */
  private var sale: CoroutineScope? = null

  private val ann = Contact("C1")
  /**
   * Enrolls the contact with 250 points. The returned account is read later to check the balance
   * after a redemption.
   */
  private val annAccount = server.enroll("555-0101", ann, 250)
  private val coffee = RewardTier("Coffee", "coffee", 100)
  private val lunch = RewardTier("Lunch", "lunch", 500)

  init {
    // Coffee costs 100 points and lunch 500, so 250 points can redeem only coffee.
    server.tiers += listOf(coffee, lunch)
  }

  @Test fun phoneEntered_welcome_carousel_redeem_appliesTheCoupon() {
    start()
    // With no contact on the sale, the first screen is phone entry, holding no earlier number.
    assertEquals(EnterPhoneScreenData(null, ""), display.screen)
    // The digits are typed without dashes, yet they match the account enrolled as 555-0101.
    display.enterPhoneNumber("5550101")
    idle()
    assertEquals(WelcomeScreenData("Welcome back! You have rewards available.", WELCOME_AUTOCLOSE_MS), display.screen)
    // The check-in output comes as soon as the contact is found, before the welcome closes.
    assertEquals(listOf(ContactCheckedIn(ann)), outputs)

    // Once the welcome timeout passes, the carousel opens because a reward is available.
    pass(WELCOME_AUTOCLOSE_MS)
    assertEquals(
        RewardCarouselScreenData(
            "You have 250 Points",
            listOf(
                Tier("Coffee", "coffee", "Redeem for 100 Points", Redeemable),
                Tier("Lunch", "lunch", "Redeem for 500 Points", NotEnoughPoints)
            )
        ),
        display.screen
    )
    display.redeem(0)
    idle()
    assertEquals(RewardRedeemedScreenData("Coffee redeemed", REDEEMED_REWARD_AUTOCLOSE_MS), display.screen)
    assertEquals(ApplyCoupon(ann, Coupon("coupon-1", "coffee"), "Coffee"), outputs.last())
    // Redeeming coffee takes off its 100 points: 250 - 100 = 150.
    assertEquals(150, annAccount.points)
  }

  @Test fun unknownPhone_showsTheNewAccountScreen_untilDone() {
    start()
    display.enterPhoneNumber("555-0199")
    idle()
    assertEquals(NewLoyaltyAccountScreenData, display.screen)
    display.done()
    idle()
    assertEquals(listOf(Exit), outputs)
    // The only event logged is the new-account view.
    assertEquals(listOf(ViewNewAccount), analytics)
  }

  @Test fun lookupError_showsTheError_thenPhoneEntryWithTheNumberKept() {
    server.reachable = false
    start()
    display.enterPhoneNumber("5550101")
    idle()
    assertEquals(ErrorScreenData("We could not check you in. Please try again."), display.screen)
    display.done()
    idle()
    // After the error, done returns to phone entry with the number typed earlier kept.
    assertEquals(EnterPhoneScreenData("5550101", ""), display.screen)
    assertEquals(listOf(ErrorEnteringPhone), analytics)
  }

  @Test fun contactOnSale_goesToTheCarousel_orPhoneEntryWithoutAccount_orErrorUntilDone() {
    // A contact on the sale skips phone entry. With an account, the carousel opens and the
    // check-in is emitted at once; without one, phone entry follows; with the server unreachable,
    // the error shows and done exits.
    start(ann)
    assertEquals("You have 250 Points", (display.screen as RewardCarouselScreenData).balance)
    assertEquals(listOf(ContactCheckedIn(ann)), outputs)

    start(Contact("C2"))
    assertEquals(EnterPhoneScreenData(null, ""), display.screen)

    server.reachable = false
    start(ann)
    assertEquals(ErrorScreenData("We could not check you in. Please try again."), display.screen)
    display.done()
    idle()
    assertEquals(listOf(Exit), outputs)
    // The sale whose contact has no account logs nothing, so these two events come from the first
    // and third starts.
    assertEquals(listOf(ViewRewardCarousel, ErrorEnteringPhone), analytics)
  }

  @Test fun editQuantityDown_removesCoupons_andRefundsTheirPoints() {
    (app.features as FeatureFlags).set(DISCOUNT_APPLY_MULTIPLE_COUPONS, true)
    // Three coffee coupons are already applied to the cart.
    start(ann, listOf("c1", "c2", "c3"))
    // Captures the coffee card before editing, to compare it with the card the edit screen holds.
    val coffeeCard = (display.screen as RewardCarouselScreenData).rewards[0]
    display.editTier(0)
    idle()
    display.changeQuantity(-1)
    idle()
    display.changeQuantity(-1)
    idle()
    assertEquals(
        Tier("Coffee", "coffee", "Redeem for 100 Points", RedeemedQuantity(listOf("c1", "c2", "c3"), "3 redeemed")),
        coffeeCard
    )
    // Two decrements from 3 leave a quantity of 1, and the edit screen still holds the unchanged
    // card.
    assertEquals(EditRewardTierScreenData(coffeeCard, true, 1, true, true), display.screen)
    display.confirm()
    idle()
    // Confirming removes the first two coupons in applied order and reports the new balance: 250 +
    // 2 × 100 = 450.
    assertEquals(RemoveCoupon(listOf("c1", "c2"), 450), outputs.last())
    assertEquals("You have 450 Points", (display.screen as RewardCarouselScreenData).balance)
  }

  @Test fun timers_exitPhoneEntry_welcomeWithoutRewards_andTheCarousel() {
    start()
    pass(PHONE_INACTIVITY_AUTOCLOSE_MS)
    // Phone entry left idle for its timeout exits.
    assertEquals(listOf(Exit), outputs)

    server.enroll("5550102", Contact("C2"), 50)
    start()
    display.enterPhoneNumber("5550102")
    idle()
    // 50 points is below the cheapest 100-point tier, so the welcome shows the balance, and its
    // timeout exits instead of opening the carousel.
    assertEquals(WelcomeScreenData("You have 50 Points", WELCOME_AUTOCLOSE_MS), display.screen)
    pass(WELCOME_AUTOCLOSE_MS)
    assertEquals(listOf(ContactCheckedIn(Contact("C2")), Exit), outputs)

    start(ann)
    pass(CHECKED_IN_INACTIVITY_AUTOCLOSE_MS)
    // The carousel exits after its own inactivity timeout.
    assertEquals(Exit, outputs.last())
    // start clears outputs but not analytics, so this list spans all three sales.
    assertEquals(listOf(CancelPhoneEntry, ViewRewardCarousel, ExitRewardCarousel), analytics)
  }

  @Test fun carousel_resumesTheStateItsSnapshotHolds() {
    val res = Res(app.application.resources)
    val carousel = RewardCarouselWorkflow(
        LoyaltyServiceHelper(server), display, PointsTermsFormatter(res, server), res, app.analytics, app.features
    )
    val props = RewardCarouselProps("phone", 250, ann, CartRewardState(listOf(RewardTierState(coffee, listOf("c1")))))
    val editing = RewardCarouselState.EditingRewardTier(tierIndex = 0, newQuantity = 2)
    // initialState returns the snapshot's editing state, tier index and quantity included, rather
    // than one built from the props.
    assertEquals(editing, carousel.initialState(props, editing.toSnapshot()))
  }

  @Test fun inactiveProgram_isRefused() {
    server.isLoyaltyProgramActive = false
    // start throws IllegalStateException when the server reports the program inactive.
    assertThrows(IllegalStateException::class.java) { start() }
  }

  /** Plays the sale: runs the check-in, sends its screens to the buyer display, keeps its outputs. */
  private fun start(contactOnSale: Contact? = null, appliedCoffee: List<String> = emptyList()) {
    sale?.cancel()
    outputs.clear()
    // The cart always lists both tiers, and only coffee can have coupons applied.
    val cart = CartRewardState(listOf(RewardTierState(coffee, appliedCoffee), RewardTierState(lunch, emptyList())))
    val scope = CoroutineScope(Dispatchers.Main).also { sale = it }
    val renderings = renderWorkflowIn(
        app.loyaltyCheckIn.frontOfTransactionCheckInWorkflow, scope,
        MutableStateFlow(FrontOfTransactionCheckInInput(contactOnSale, cart))
    ) { outputs += it }
    // Renderings reach the display from a coroutine on the main dispatcher, so idle is needed
    // before the first screen shows.
    scope.launch { renderings.collect { display.show(it.rendering) } }
    idle()
  }

  private fun pass(ms: Long) {
    // Moves the main looper's clock forward so delayed timer work fires, then idle runs whatever
    // it posted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    idle()
  }
}
