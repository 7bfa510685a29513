package com.squareup.analytics

/** An event for the analytics sink. */
interface AnalyticsEvent

/** The analytics sink. */
interface Analytics {
  fun logEvent(event: AnalyticsEvent)

  fun logAction(action: RegisterActionName)

  fun logTap(tap: RegisterTapName)
}

/** Actions the seller took. */
enum class RegisterActionName {
  APPOINTMENT_CREATE_CUSTOMER,
  CRM_CREATE_CONTACT,
  CRM_EDIT_CONTACT_SAVED,
  INVOICE_CREATE_CUSTOMER
}

/** Buttons tapped. */
enum class RegisterTapName {
  TIP_SELECTED_AMOUNT,
  TIP_CUSTOM_AMOUNT
}
