package com.squareup.ui.crm.flow

/** Where the customer editor was opened from, when not from the customer directory itself. */
enum class CrmScopeType {
  ADD_CUSTOMER_TO_APPOINTMENT,
  ADD_CUSTOMER_TO_INVOICE,
  CREATE_CUSTOMER_FOR_INVOICE
}
