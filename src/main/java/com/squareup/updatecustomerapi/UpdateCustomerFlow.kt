package com.squareup.updatecustomerapi

import android.os.Parcelable
import com.squareup.analytics.Analytics
import com.squareup.analytics.AnalyticsEvent
import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.Contact
import com.squareup.ui.crm.flow.CrmScopeType
import com.squareup.ui.main.RegisterTreeKey
import io.reactivex.Observable

/** Creates or edits a customer, for a caller that gets the result back with its key. */
interface UpdateCustomerFlow {
  fun showFirstScreen(
    parentKey: RegisterTreeKey,
    updateCustomerResultKey: UpdateCustomerResultKey,
    type: Type,
    contactValidationType: ContactValidationType,
    crmScopeType: CrmScopeType?,
    baseContact: Contact,
    eventLogger: UpdateCustomerEventLogger
  )

  fun results(): Observable<Result>

  fun emitResult(result: Result)

  enum class Type(val requiredPermission: Permission) {
    CREATE(Permission.CUSTOMER_CREATE),
    EDIT(Permission.CUSTOMER_EDIT)
  }

  /** What a contact needs before it can be saved. */
  enum class ContactValidationType {
    REQUIRE_FIRST_LAST_EMAIL,
    REQUIRE_FIRST_LAST_AND_EMAIL_OR_PHONE,
    REQUIRE_AT_LEAST_ONE_FIELD
  }

  /** The caller's own key, to tell its results apart. */
  interface UpdateCustomerResultKey : Parcelable

  /** The saved contact, or null when the editor was closed without saving. */
  data class Result(
    val resultKey: UpdateCustomerResultKey,
    val contact: Contact?
  )
}

/** Logs the caller's analytics when the editor opens. */
interface UpdateCustomerEventLogger {
  fun logEvents(analytics: Analytics)
}

/** An event of the customer editor, such as an edited field. */
data class EditContactEvent(
  val crmScopeType: CrmScopeType?,
  val type: UpdateCustomerFlow.Type,
  val event: String
) : AnalyticsEvent

object UpdateCustomerAnalytics {
  fun createEditContactEvent(crmScopeType: CrmScopeType?, type: UpdateCustomerFlow.Type, event: String) =
    EditContactEvent(crmScopeType, type, event)
}
