/*
 * Converts a bill's cart items and tax adjustments into an orders-model Order. createOrder maps
 * each cart item to one line item and each tax to one order-scoped tax, converting amounts with
 * toMoneyV2. It also attaches the ticket name and passes the user token as location_id.
 */
package com.squareup.checkoutflow.orderbillpaymentfork

import com.squareup.checkout.CartItem
import com.squareup.checkout.SubtotalType.INCLUSIVE_TAX
import com.squareup.checkout.SubtotalType.TAX
import com.squareup.money.v2.toMoneyV2
import com.squareup.orders.model.Order
import com.squareup.orders.model.Order.LineItem
import com.squareup.orders.model.Order.LineItem.ItemType
import com.squareup.orders.model.Order.LineItem.Tax
import com.squareup.orders.model.Order.LineItem.Tax.Scope
import com.squareup.orders.model.Order.LineItem.Tax.Type
import com.squareup.payment.OrderAdjustment
import com.squareup.protos.client.bills.Itemization.Configuration.BackingType.CUSTOM_AMOUNT
import javax.inject.Inject

/**
 * Creates an [Order] from the cart items and taxes of a bill.
 */
class RealOrderFactory @Inject constructor() : OrderFactory {

  override fun createOrder(
    userToken: String,
    billCartItems: List<CartItem>,
    billTaxes: List<OrderAdjustment>,
    ticketName: String
  ): Order {
    return Order.Builder()
        .location_id(userToken)
        .line_items(createLineItemList(billCartItems))
        .ticket_name(ticketName)
        .apply {
          // The taxes setter is called only when there is at least one tax.
          if (billTaxes.isNotEmpty()) {
            taxes(createTaxList(billTaxes))
          }
        }
        .build()
  }

  private fun createLineItemList(billCartItems: List<CartItem>): List<LineItem> {
    return billCartItems.map { createLineItem(it) }
  }

  /**
   * For custom-amount items, the unit price becomes the base price and the quantity is sent as a
   * decimal string.
   */
  private fun createLineItem(billCartItem: CartItem): LineItem {
    val price = billCartItem.unitPriceOrNull()!!

    return when (billCartItem.backingType) {
      CUSTOM_AMOUNT -> LineItem.Builder()
          .item_type(ItemType.CUSTOM_AMOUNT)
          .quantity(billCartItem.quantity.toPlainString())
          .base_price_money(price.toMoneyV2())
          .build()
      else -> TODO(
          "MPLAT-2858 Support additional cart item backing types"
      )
    }
  }

  private fun createTaxList(billTaxes: List<OrderAdjustment>): List<Tax> {
    // Each tax's uid is its position in the list, so taxes get "0", "1", "2" in order, and uids
    // are unique only within this order.
    return billTaxes.mapIndexed { index, billTax ->
      createTax(index, billTax)
    }
  }

  private fun createTax(
    index: Int,
    billTax: OrderAdjustment
  ): Tax {
    return Tax.Builder()
        .uid(index.toString())
        .applied_money(billTax.appliedMoney.toMoneyV2())
        .name(billTax.name)
        .percentage(billTax.decimalPercentage.toString())
        .scope(Scope.ORDER)
        .apply {
          // Inclusive taxes are already part of the price; plain taxes are added on top of it.
          when (billTax.subtotalType) {
            INCLUSIVE_TAX -> type(Type.INCLUSIVE)
            TAX -> type(Type.ADDITIVE)
            else -> TODO(
                "MPLAT-2858 Support additinal subtotalTypes, including discounts and " +
                    "swedish rounding"
            )
          }
        }
        .build()
  }
}
