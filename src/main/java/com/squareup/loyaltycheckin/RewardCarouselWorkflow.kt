/*
 * Runs the loyalty check-in reward carousel as a state machine over RewardCarouselState, turning
 * props (points balance, reward tiers, contact) into screen data. Each render picks the branch for
 * the current state. The carousel can move to editing a tier's quantity, but only while the
 * multiple-coupons feature is on, or to redeeming a tier. Redeeming runs a service worker whose
 * result RedeemRewardAction turns into the redeemed or error state. The carousel, editing and
 * error states subscribe to the shared LoyaltyFrontOfTransactionEvents stream, and timers close
 * each state except redeeming. Outputs ask the parent to exit, apply a coupon or remove coupons.
 */
package com.squareup.loyaltycheckin

import com.squareup.analytics.Analytics
import com.squareup.loyalty.CartRewardState.RewardTierState
import com.squareup.loyalty.LoyaltyServiceHelper
import com.squareup.loyalty.PointsTermsFormatter
import com.squareup.sdk.reader.api.R.string
import com.squareup.settings.server.Features
import com.squareup.util.Res
import io.reactivex.BackpressureStrategy
import kotlinx.coroutines.reactive.asFlow
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.Worker
import com.squareup.workflow1.WorkflowAction
import com.squareup.workflow1.action
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import com.squareup.workflow1.rx2.asWorker
import com.squareup.workflow1.ui.toParcelable
import com.squareup.workflow1.ui.toSnapshot
import javax.inject.Inject

/**
 * analytics is internal rather than private because RedeemRewardAction logs through
 * workflow.analytics.
 */
internal class RewardCarouselWorkflow @Inject constructor(
  private val loyaltyServiceHelper: LoyaltyServiceHelper,
  private val loyaltyFrontOfTransactionEvents: LoyaltyFrontOfTransactionEvents,
  private val pointsTermsFormatter: PointsTermsFormatter,
  private val res: Res,
  internal val analytics: Analytics,
  private val features: Features
) : StatefulWorkflow<
  RewardCarouselProps,
  RewardCarouselState,
  FrontOfTransactionCheckInOutput,
  FrontOfTransactionCheckInScreenData
  >()
{

  // Restores the parcelled state when a snapshot exists, otherwise starts on the carousel;
  // snapshotState writes the same parcelable form, so the two must change together.
  override fun initialState(
    props: RewardCarouselProps,
    snapshot: Snapshot?
  ): RewardCarouselState = snapshot?.toParcelable<RewardCarouselState>()
    ?: RewardCarouselState.RewardCarousel

  override fun snapshotState(state: RewardCarouselState): Snapshot = state.toSnapshot()

  override fun render(
    props: RewardCarouselProps,
    state: RewardCarouselState,
    context: RenderContext
  ): FrontOfTransactionCheckInScreenData {
    // Workers and timers are registered again on every render, and a worker that a render stops
    // asking for is cancelled, so only the events subscribed in a branch are handled there;
    // RedeemingReward and RewardRedeemed ignore Done, for example.
    return when (state) {
      is RewardCarouselState.RewardCarousel -> {
        // Inactivity on the carousel exits the whole check-in rather than going back a step.
        context.onTimer(
            state = state,
            durationMs = CHECKED_IN_INACTIVITY_AUTOCLOSE_MS,
            handler = {
              exitAction
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.Done>(
            handler = {
              exitAction
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.RedeemReward>(
            handler = {
              redeemRewardTier(it.tier)
            }
        )
        // When the flag is off, ShowEditRewardTier events are never subscribed in this state, so
        // editing cannot be entered.
        if (isApplyMultipleCouponsEnabled()) {
          context.onReceivedEvent<FrontOfTransactionCheckInEvent.ShowEditRewardTier>(
              handler = { toEditingAction(it) }
          )
        }

        FrontOfTransactionCheckInScreenData.RewardCarouselScreenData(
            balance = pointsTermsFormatter.points(
                props.points,
                string.loyalty_check_in_balance_text
            ),
            rewards = props.cartRewardState
                .rewardTiers
                .map {
                  // Tiers are formatted against the current balance, so a tier's state follows the
                  // points in props on every render.
                  it.format(
                      currentPoints = props.points
                  )
                }
        )
      }
      is RewardCarouselState.EditingRewardTier -> {
        // tierIndex is a position in props' reward tiers and is looked up again on each render, so
        // the editor always shows the tier as the latest props describe it.
        val tier = props.cartRewardState.rewardTiers.get(index = state.tierIndex)
        // While editing, both the timeout and Done only return to the carousel and leave the
        // applied coupons unchanged.
        context.onTimer(
            state = state,
            durationMs = CHECKED_IN_INACTIVITY_AUTOCLOSE_MS,
            handler = {
              goBackToRewardCarouselAction
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.Done>(
            handler = {
              goBackToRewardCarouselAction
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.UpdateRewardTierQuantity>(
            handler = {
              updateQuantityAction(
                  editingState = state,
                  event = it
              )
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.ConfirmEditRewardTier>(
            handler = {
              confirmAction(
                  props = props,
                  editingState = state,
                  tierState = tier
              )
            }
        )

        // Arguments in order: the formatted tier, whether the chosen quantity differs from the
        // applied count, the quantity, whether it can go down (above zero), and whether it can go
        // up. The last is below the smaller of what the points afford and applied + 1. For
        // example, 250 points, a 100-point tier and 1 applied give min(2, 2) = 2, so quantity can
        // rise from 1 to 2 but not to 3.
        FrontOfTransactionCheckInScreenData.EditRewardTierScreenData(
            tier.format(
                currentPoints = props.points
            ),
            tier.appliedCouponTokens.size != state.newQuantity,
            state.newQuantity,
            state.newQuantity > 0,
            state.newQuantity < tier.totalRedeemableAtOnce(currentPoints = props.points)
                .coerceAtMost(maximumValue = tier.appliedCouponTokens.size + 1)
        )
      }
      is RewardCarouselState.RedeemingReward -> {
        // The worker's results are already RedeemRewardActions, so the handler passes each one
        // through unchanged.
        context.runningWorker(
            worker = redeemReward(
                props = props,
                tier = state.tier
            )
        ) { action -> action }

        FrontOfTransactionCheckInScreenData.LoadingScreenData
      }
      is RewardCarouselState.RewardRedeemed -> {
        // The same constant is handed to the screen as autoCloseTimeMs, so the displayed countdown
        // and this exit timer agree.
        context.onTimer(
            state = state,
            durationMs = REDEEMED_REWARD_AUTOCLOSE_MS,
            handler = {
              exitAction
            }
        )

        rewardRedeemedScreenData(
            state = state
        )
      }
      is RewardCarouselState.ErrorRedeemingReward -> {
        // An error only returns to the carousel, on timeout or Done, so the customer can try
        // again.
        context.onTimer(
            state = state,
            durationMs = ERROR_AUTOCLOSE_MS,
            handler = {
              goBackToRewardCarouselAction
            }
        )
        context.onReceivedEvent<FrontOfTransactionCheckInEvent.Done>(
            handler = {
              goBackToRewardCarouselAction
            }
        )

        FrontOfTransactionCheckInScreenData.ErrorScreenData(
            errorMessage = res.getString(
                string.loyalty_check_in_error_redeeming
            )
        )
      }
    }
  }

  // Builds the display Tier; the first matching branch wins.
  private fun RewardTierState.format(currentPoints: Int): Tier {
    return Tier(
      rewardTier.name!!,
      rewardTier.coupon_definition_token!!,
      pointsTermsFormatter.points(
          rewardTier.points,
          string.loyalty_check_in_redeem_card_points_text
      ),
      when {
        // Applied coupons with the flag on show a count message, with the plural phrase when more
        // than one is applied. Without the flag, applied coupons give Redeemed. Otherwise the tier
        // is Redeemable when the balance covers its cost: 150 points against a 100-point tier is
        // Redeemable, and 90 points is NotEnoughPoints.
        appliedCouponTokens.isNotEmpty() && isApplyMultipleCouponsEnabled() ->
          Tier.TierState.RedeemedQuantity(
              appliedCouponTokens = appliedCouponTokens,
              message = if (appliedCouponTokens.size > 1) {
                res.phrase(
                    string.x2_buyer_loyalty_check_in_tier_reward_redeemed_multiple
                ).put("count", appliedCouponTokens.size).format().toString()
              } else {
                res.getString(
                    string.x2_buyer_loyalty_check_in_tier_reward_redeemed
                )
              }
          )
        appliedCouponTokens.isNotEmpty() -> Tier.TierState.Redeemed
        currentPoints >= rewardTier.points -> Tier.TierState.Redeemable
        else -> Tier.TierState.NotEnoughPoints
      }
    )
  }

  private fun RewardTierState.totalRedeemableAtOnce(currentPoints: Int): Int {
    // Whole redemptions the balance covers, rounded down: 250 points at 100 per tier gives
    // floor(2.5) = 2.
    return Math.floor(currentPoints.toDouble() / rewardTier.points).toInt()
  }

  // Redeems through the loyalty service with no cart token and maps each result to a
  // RedeemRewardAction, so render never inspects the response itself.
  private fun redeemReward(
    props: RewardCarouselProps,
    tier: Tier
  ): Worker<WorkflowAction<RewardCarouselProps, RewardCarouselState,
      FrontOfTransactionCheckInOutput>> = loyaltyServiceHelper.redeemPoints(
      couponDefinitionToken = tier.couponDefinitionToken,
      phoneToken = props.phoneToken,
      cartToken = null
  )
      .map {
        RedeemRewardAction(
            workflow = this,
            props = props,
            tier = tier,
            result = it
        )
      }
      .asWorker()

  // Built once per workflow instance and reused by every state that goes back to the carousel.
  private val goBackToRewardCarouselAction: WorkflowAction<RewardCarouselProps,
      RewardCarouselState, FrontOfTransactionCheckInOutput> = action {
    state = RewardCarouselState.RewardCarousel
  }

  private val exitAction: WorkflowAction<RewardCarouselProps, RewardCarouselState,
      FrontOfTransactionCheckInOutput> = action {
    // Logs and emits Exit without changing state; the parent decides what follows.
    analytics.logEvent(CheckInAnalyticEvent.ExitRewardCarousel)
    setOutput(FrontOfTransactionCheckInOutput.Exit)
  }

  private fun redeemRewardTier(tier: Tier): WorkflowAction<RewardCarouselProps,
      RewardCarouselState, FrontOfTransactionCheckInOutput> = action {
    state = RewardCarouselState.RedeemingReward(tier)
  }

  private fun toEditingAction(
    event: FrontOfTransactionCheckInEvent.ShowEditRewardTier
  ): WorkflowAction<RewardCarouselProps, RewardCarouselState,
      FrontOfTransactionCheckInOutput> = action {
    // Editing starts from the quantity carried by the event.
    state = RewardCarouselState.EditingRewardTier(
        tierIndex = event.tierIndex,
        newQuantity = event.quantity
    )
  }

  private fun updateQuantityAction(
    editingState: RewardCarouselState.EditingRewardTier,
    event: FrontOfTransactionCheckInEvent.UpdateRewardTierQuantity
  ): WorkflowAction<RewardCarouselProps, RewardCarouselState,
      FrontOfTransactionCheckInOutput> = action {
    // Copying keeps tierIndex and changes only the quantity. The new state also prints
    // differently, so the editing inactivity timer restarts on every change.
    state = editingState.copy(
        newQuantity = event.quantity
    )
  }

  private fun confirmAction(
    props: RewardCarouselProps,
    editingState: RewardCarouselState.EditingRewardTier,
    tierState: RewardTierState
  ): WorkflowAction<RewardCarouselProps, RewardCarouselState,
      FrontOfTransactionCheckInOutput> {
    val coupons = tierState.appliedCouponTokens
    // The sign of the difference between the chosen quantity and the applied coupon count picks
    // the action below.
    val quantityChange = editingState.newQuantity - tierState.appliedCouponTokens.size

    return when {
      // The first -quantityChange applied coupons are removed and their points refunded. For
      // example, 3 applied, new quantity 1 and a 100-point tier remove two tokens, and the balance
      // grows by 200.
      quantityChange < 0 -> action {
        state = RewardCarouselState.RewardCarousel
        setOutput(
            FrontOfTransactionCheckInOutput.RemoveCoupon(
                couponTokens = coupons.subList(
                    fromIndex = 0,
                    toIndex = -quantityChange
                ),
                newBalance = props.points +
                    (-quantityChange * tierState.rewardTier.points.toInt())

            )
        )
      }
      // An increase redeems one coupon per confirm, whatever the size of quantityChange, by moving
      // to RedeemingReward. The editor's upper bound of applied + 1 keeps the change at one.
      quantityChange > 0 -> redeemRewardTier(
          tierState.format(
              currentPoints = props.points
          )
      )
      else -> goBackToRewardCarouselAction
    }
  }

  // Fills the tier name into the redeemed phrase.
  private fun rewardRedeemedScreenData(
    state: RewardCarouselState.RewardRedeemed
  ) = FrontOfTransactionCheckInScreenData.RewardRedeemedScreenData(
      text = res.phrase(
          string.loyalty_check_in_redeemed_reward
      )
          .put(
              "reward_name",
              state.tier.name
          )
          .format()
          .toString(),
      autoCloseTimeMs = REDEEMED_REWARD_AUTOCLOSE_MS
  )

  /**
   * Runs [handler] for every [Event] emitted by the front-of-transaction check-in events.
   */
  private inline fun <reified Event : FrontOfTransactionCheckInEvent> RenderContext.onReceivedEvent(
    noinline handler: (Event) -> WorkflowAction<RewardCarouselProps, RewardCarouselState,
        FrontOfTransactionCheckInOutput>
  ) {
    // Filters the shared event stream to the reified Event class. BUFFER backpressure queues
    // events rather than dropping them while the worker's flow consumer falls behind.
    runningWorker(
        worker = loyaltyFrontOfTransactionEvents.events()
            .ofType(Event::class.java)
            .toFlowable(BackpressureStrategy.BUFFER)
            .asFlow()
            .asWorker(),
        handler = {
          handler(it)
        }
    )
  }

  /**
   * Runs [handler] once after [durationMs]; the timer is keyed by [state], so it restarts
   * whenever the state changes.
   */
  private fun RenderContext.onTimer(
    state: RewardCarouselState,
    durationMs: Long,
    handler: (Unit) -> WorkflowAction<RewardCarouselProps, RewardCarouselState,
        FrontOfTransactionCheckInOutput>
  ) {
    // The timer is keyed by the state's text. A render with an equal string keeps the running
    // timer, and a different string starts a fresh full-length one.
    runningWorker(
        worker = Worker.timer(durationMs),
        key = state.toString(),
        handler = { handler(it) }
    )
  }

  // Read on every render and every tier format, so a changed flag applies from the next render.
  private fun isApplyMultipleCouponsEnabled(): Boolean {
    return features.isEnabled(Features.Feature.DISCOUNT_APPLY_MULTIPLE_COUPONS)
  }
}
