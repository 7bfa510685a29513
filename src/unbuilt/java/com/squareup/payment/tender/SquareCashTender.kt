/*
 * Models a Cash App push tender and its tipping behaviour. The nested Builder gathers the
 * authorization code, transaction id, entry method, display details and tip settings, then build()
 * passes itself to the constructor, which copies those values once. Both the builder and the built
 * tender answer tipping questions through their own TippingCalculator, using either the pre-tax or
 * the full amount as tipSettings decide. Tip state lives in an immutable TipInfo that setTip
 * replaces, so a tip set on the builder carries into the tender. getMethod turns the stored ids
 * into the bill proto.
 */
package com.squareup.payment.tender

import com.squareup.glyph.GlyphTypeface
import com.squareup.log.fastcheckout.CheckoutInformationEvent
import com.squareup.payment.AcceptsTips
import com.squareup.payment.PaymentReceipt
import com.squareup.protos.client.bills.CashAppTender
import com.squareup.protos.client.bills.PushTender
import com.squareup.protos.client.bills.Tender
import com.squareup.protos.clientnotifier.service.EntryMethod
import com.squareup.protos.common.Money
import com.squareup.protos.common.tipping.TipOption
import com.squareup.sdk.reader.api.R
import com.squareup.settings.server.TipSettings
import com.squareup.tipping.TippingCalculator
import com.squareup.util.Percentage
import com.squareup.util.Res

class SquareCashTender(builder: Builder) : BasePushTender(builder), AcceptsTips {

  data class DisplayDetails(
    val cashTag: String,
    val buyerName: String?
  )

  data class TipInfo(val tip: Money?, val tipPercentage: Percentage?)

  private val authCode: String
  private val pwcTransactionId: String
  private val entryMethod: EntryMethod
  val displayDetails: DisplayDetails
  private val tipSettings: TipSettings
  private val tippingCalculator: TippingCalculator
  private val hasAutoGratuity: Boolean
  var tipInfo: SquareCashTender.TipInfo

  /**
   * Prefers the read-only cashtag on the tender proto when every link in that chain is non-null,
   * and otherwise falls back to the cashtag given at build time.
   */
  private val cashTag: String
    get() = tender?.method?.push_tender?.cash_app_tender?.read_only_cashtag ?: displayDetails.cashTag

  /**
   * hasAutoGratuity is read from the builder's transaction here only once, so later changes to
   * that transaction are not seen by the tender's tipping methods.
   */
  init {
    authCode = builder.authCode
    pwcTransactionId = builder.pwcTransactionId
    entryMethod = builder.entryMethod
    displayDetails = builder.displayDetails
    tipSettings = builder.tipSettings
    // A new calculator built from the same settings; the builder's calculator is private and is
    // not shared.
    tippingCalculator = TippingCalculator(builder.tipSettings)
    hasAutoGratuity = builder.transaction.hasAutoGratuity()
    tipInfo = builder.tipInfo
  }

  /**
   * Only the auth code, PWC transaction id and mapped entry method go into the proto; display
   * details and tip are not part of it.
   */
  override fun getMethod(): Tender.Method {
    return Tender.Method.Builder()
        .push_tender(
            PushTender.Builder()
                .cash_app_tender(
                    CashAppTender.Builder()
                        .authorization_code(authCode)
                        .pwc_transaction_id(pwcTransactionId)
                        .build()
                )
                .entry_method(entryMethod.toTenderEntryMethod())
                .build()
        )
        .build()
  }

  override fun getReceiptTenderName(res: Res): String {
    // Gives the localized Cash App name followed by the cashtag in parentheses, e.g. "<name>
    // ($sam)".
    return "${res.getString(R.string.cash_app_tender_name)} ($cashTag)"
  }

  override fun getTenderTypeForLogging(): CheckoutInformationEvent.TenderType =
    CheckoutInformationEvent.TenderType.CASH_APP

  override fun captureAndCreateReceipt(receiptFactory: PaymentReceipt.Factory): PaymentReceipt {
    return receiptFactory.createTenderReceipt(null, null)
  }

  override fun getShortTenderMessage(): String {
    return "${res.getString(R.string.cash_app_tender_name)} ($cashTag)"
  }

  override fun getTenderTypeGlyph(): GlyphTypeface.Glyph = GlyphTypeface.Glyph.DOLLAR_BILL

  override fun getDeclinedMessage(): String = res.getString(
      R.string.cash_app_tender_declined)

  override fun isLocalTender(): Boolean = false

  /**
   * Entry methods other than QR_CODE and SMS map to null.
   */
  private fun EntryMethod.toTenderEntryMethod(): PushTender.EntryMethod? {
    return when (this) {
      EntryMethod.QR_CODE -> PushTender.EntryMethod.QR_CODE
      EntryMethod.SMS -> PushTender.EntryMethod.SMS
      else -> null
    }
  }

  //
  // region AcceptsTips, Tipping support.
  //
  override fun askForTip(): Boolean = tippingCalculator.askForTip(amountForTipping, hasAutoGratuity)

  /**
   * Cash App tenders never use paper signature or printed-receipt tips; tipping goes through a
   * separate screen instead.
   */
  override fun supportsPaperSigAndTip(): Boolean = false

  override fun tipOnPrintedReceipt(): Boolean = false

  override fun useSeparateTippingScreen(): Boolean = true

  override fun getTipOptions(): List<TipOption> = tippingCalculator.tipOptions(amountForTipping, hasAutoGratuity)

  override fun getCustomTipMaxMoney(): Money = tippingCalculator.customTipMaxMoney(amountForTipping)

  override fun getTip(): Money? = tipInfo.tip

  override fun setTip(
    tip: Money?,
    percentage: Percentage?
  ) {
    // copy replaces both fields, so the amount and percentage always come from the same call.
    tipInfo = tipInfo.copy(tip = tip, tipPercentage = percentage)
  }

  override fun getTipPercentage(): Percentage? = tipInfo.tipPercentage

  /**
   * With pre-tax tipping, tips are based on the amount minus tax; e.g. an 11.00 total that
   * includes 1.00 of tax gives tip options calculated on 10.00.
   */
  override fun getAmountForTipping(): Money {
    return if (tipSettings.isUsingTipPreTax) amountWithoutTax else amount
  }
  //
  // endregion
  //

  class Builder(
    var authCode: String,
    var displayDetails: DisplayDetails,
    var pwcTransactionId: String,
    var entryMethod: EntryMethod,
    val tipSettings: TipSettings,
    factory: TenderFactory
  ) : BasePushTender.Builder(factory), AcceptsTips {

    private val tippingCalculator = TippingCalculator(tipSettings)

    /**
     * Starts with no tip; the tender's constructor copies whatever value this holds when build()
     * runs.
     */
    var tipInfo: SquareCashTender.TipInfo = SquareCashTender.TipInfo(null, null)

    //
    // region AcceptsTips, Tipping support.
    //
    override fun askForTip(): Boolean = tippingCalculator.askForTip(amountForTipping, transaction.hasAutoGratuity())

    override fun tipOnPrintedReceipt(): Boolean = false

    override fun useSeparateTippingScreen(): Boolean = true

    /**
     * Unlike the built tender, the builder reads hasAutoGratuity from the transaction on every
     * call.
     */
    override fun getTipOptions(): List<TipOption> = tippingCalculator.tipOptions(amountForTipping, transaction.hasAutoGratuity())

    override fun getCustomTipMaxMoney(): Money {
      return tippingCalculator.customTipMaxMoney(amountForTipping)
    }

    override fun getTip(): Money? = tipInfo.tip

    override fun setTip(
      tip: Money?,
      percentage: Percentage?
    ) {
      tipInfo = tipInfo.copy(tip = tip, tipPercentage = percentage)
    }

    override fun getAmountForTipping(): Money {
      return if (tipSettings.isUsingTipPreTax) amountWithoutTax else amount
    }
    //
    // endregion
    //

    override fun build(): SquareCashTender {
      // Each call creates a new tender from the builder's current values.
      return SquareCashTender(this)
    }
  }
}
