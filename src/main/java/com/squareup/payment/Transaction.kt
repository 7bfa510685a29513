package com.squareup.payment

import com.squareup.protos.common.Money

/** The sale being paid: the amount still due, and the payments of split tenders on its bill. */
class Transaction(var amountDue: Money) {
  val splitTenderPayments = mutableListOf<Money>()

  fun hasSplitTenderBillPayment(): Boolean = splitTenderPayments.isNotEmpty()
}
