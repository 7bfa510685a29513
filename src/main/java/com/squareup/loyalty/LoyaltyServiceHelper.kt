package com.squareup.loyalty

import com.squareup.loyalty.LoyaltyStatusResponse.ErrorRetrievingLoyalty
import com.squareup.loyalty.LoyaltyStatusResponse.GotStatus.HasLoyalty
import com.squareup.loyalty.LoyaltyStatusResponse.GotStatus.NoLoyalty
import com.squareup.protos.client.loyalty.GetLoyaltyAccountFromMappingResponse
import com.squareup.protos.client.loyalty.RedeemPointsResponse
import com.squareup.protos.client.loyalty.RewardTier
import com.squareup.protos.client.rolodex.Contact
import com.squareup.receiving.SuccessOrFailure
import com.squareup.receiving.successOrFailure
import io.reactivex.Single

/** Check-in's calls to the loyalty server, with its failures turned into answers. */
class LoyaltyServiceHelper(private val service: LoyaltyService) {
  fun getLoyaltyStatusForContact(contact: Contact): Single<LoyaltyStatusResponse> {
    // A customer without a token was never saved, so no account can name them.
    val contactToken = contact.contact_token ?: return Single.just(NoLoyalty)
    return service.getLoyaltyStatusForContact(contactToken)
        .map<LoyaltyStatusResponse> { response ->
          val account = response.loyalty_account
          if (account?.phone_token != null) {
            HasLoyalty(account.phone_token, account.current_points)
          } else {
            NoLoyalty
          }
        }
        .onErrorReturnItem(ErrorRetrievingLoyalty)
  }

  fun getLoyaltyAccountFromMapping(
    phone: String
  ): Single<SuccessOrFailure<GetLoyaltyAccountFromMappingResponse>> =
    service.getLoyaltyAccountFromMapping(phone).successOrFailure()

  fun redeemPoints(
    couponDefinitionToken: String,
    phoneToken: String,
    cartToken: String?
  ): Single<SuccessOrFailure<RedeemPointsResponse>> =
    service.redeemPoints(couponDefinitionToken, phoneToken, cartToken).successOrFailure()

  companion object {
    /** How many of the tiers a balance of [points] can pay for. */
    fun getAvailableRewards(
      points: Int,
      tiers: List<RewardTier>
    ): Int = tiers.count { it.points <= points }
  }
}
