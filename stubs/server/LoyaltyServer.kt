// Stand-in for the loyalty server, which this project cannot reach: the merchant's loyalty program
// (active or not, its word for points, its reward tiers) and the buyers' accounts, in memory. An
// account is found by its phone number, its phone token or its customer; redeeming a tier takes its
// points from the account and issues a coupon.
package server

import com.squareup.loyalty.LoyaltyService
import com.squareup.loyalty.LoyaltySettings
import com.squareup.protos.client.coupons.Coupon
import com.squareup.protos.client.loyalty.GetLoyaltyAccountFromMappingResponse
import com.squareup.protos.client.loyalty.GetLoyaltyStatusForContactResponse
import com.squareup.protos.client.loyalty.LoyaltyAccount
import com.squareup.protos.client.loyalty.RedeemPointsResponse
import com.squareup.protos.client.loyalty.RewardTier
import com.squareup.protos.client.rolodex.Contact
import io.reactivex.Single
import java.io.IOException

class LoyaltyServer : LoyaltyService, LoyaltySettings {
  override var isLoyaltyProgramActive = true
  override var pointsTermSingular = "Point"
  override var pointsTermPlural = "Points"
  val tiers = mutableListOf<RewardTier>()

  /** False while the server cannot be reached: every call then fails as on a broken network. */
  var reachable = true

  /** A buyer's account. */
  class Account(val phoneNumber: String, val phoneToken: String, val contact: Contact, var points: Int)

  private val accounts = mutableListOf<Account>()
  private var couponsIssued = 0

  override fun rewardTiers(): List<RewardTier> = tiers

  /** Opens an account for [contact] under [phoneNumber], with [points]. */
  fun enroll(phoneNumber: String, contact: Contact, points: Int): Account =
    Account(digits(phoneNumber), "phone-token-${accounts.size + 1}", contact, points).also { accounts += it }

  override fun getLoyaltyAccountFromMapping(phoneNumber: String) = call {
    GetLoyaltyAccountFromMappingResponse(accounts.find { it.phoneNumber == digits(phoneNumber) }?.proto())
  }

  override fun getLoyaltyStatusForContact(contactToken: String) = call {
    GetLoyaltyStatusForContactResponse(accounts.find { it.contact.contact_token == contactToken }?.proto())
  }

  override fun redeemPoints(couponDefinitionToken: String, phoneToken: String, cartToken: String?) = call {
    val account = accounts.single { it.phoneToken == phoneToken }
    val tier = tiers.single { it.coupon_definition_token == couponDefinitionToken }
    check(account.points >= tier.points) { "Not enough points for ${tier.name}" }
    account.points -= tier.points
    RedeemPointsResponse(Coupon("coupon-${++couponsIssued}", couponDefinitionToken))
  }

  private fun Account.proto() = LoyaltyAccount(phoneToken, contact, points)

  private fun digits(phoneNumber: String) = phoneNumber.filter(Char::isDigit)

  private fun <T : Any> call(answer: () -> T): Single<T> = Single.fromCallable {
    if (!reachable) throw IOException("The loyalty server cannot be reached")
    answer()
  }
}
