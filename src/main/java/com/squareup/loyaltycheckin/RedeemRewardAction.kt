package com.squareup.loyaltycheckin

import com.squareup.protos.client.loyalty.RedeemPointsResponse
import com.squareup.receiving.SuccessOrFailure
import com.squareup.workflow1.WorkflowAction

/**
 * Handles the result of redeeming points for [tier]: on success moves to the redeemed state and
 * applies the coupon, otherwise moves to the error state.
 */
internal class RedeemRewardAction(
  private val workflow: RewardCarouselWorkflow,
  private val props: RewardCarouselProps,
  private val tier: Tier,
  private val result: SuccessOrFailure<RedeemPointsResponse>
) : WorkflowAction<RewardCarouselProps, RewardCarouselState,
    FrontOfTransactionCheckInOutput>()
{
  /**
   * Only HandleSuccess counts as redeemed. Every other result shows the error screen, which then
   * returns to the carousel.
   */
  override fun Updater.apply() {
    when (result) {
      is SuccessOrFailure.HandleSuccess -> {
        workflow.analytics.logEvent(
            CheckInAnalyticEvent.RedeemReward
        )
        state = RewardCarouselState.RewardRedeemed(
            tier = tier
        )
        // The coupon comes from the server response, not from the tier's definition token. The
        // parent applies it to the current contact.
        setOutput(
            FrontOfTransactionCheckInOutput.ApplyCoupon(
                currentContact = props.contact,
                coupon = result.response.coupon,
                rewardName = tier.name
            )
        )
      }
      else -> {
        workflow.analytics.logEvent(
            CheckInAnalyticEvent.ErrorRedeemingReward
        )
        state = RewardCarouselState.ErrorRedeemingReward
      }
    }
  }
}
