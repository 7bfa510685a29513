/*
 * Starts the edit-customer screens once the permission checker lets it, and passes the finished
 * results on to subscribers. showFirstScreen hands a callback to the permission checker with the
 * type's required permission and MANAGE_CUSTOMERS. Inside that callback it logs the caller's
 * events and sets Flow to the bootstrap screen built by getFirstScreen. That screen carries this
 * object as its workflow starter, so results sent to emitResult reach subscribers of results().
 */
package com.squareup.ui.crm.edit

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.analytics.Analytics
import com.squareup.container.ContainerTreeKey
import com.squareup.crm.util.DirectoryPermissionChecker
import com.squareup.dagger.ActivityScope
import com.squareup.dagger.SingleIn
import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.Contact
import com.squareup.ui.crm.flow.CrmScopeType
import com.squareup.ui.main.RegisterTreeKey
import com.squareup.updatecustomerapi.UpdateCustomerEventLogger
import com.squareup.updatecustomerapi.UpdateCustomerFlow
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Result
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type
import com.squareup.updatecustomerapi.UpdateCustomerFlow.UpdateCustomerResultKey

import dagger.Lazy

import io.reactivex.Observable

import java.util.UUID

import javax.inject.Inject

import flow.Flow

/**
 * There is one instance per activity scope, so every edit started in that activity shares one
 * results relay.
 */
@SingleIn(ActivityScope::class)
class RealEditCustomerFlow @Inject constructor(
  private val flow: Lazy<Flow>,
  private val permissionChecker: DirectoryPermissionChecker,
  private val analytics: Analytics
) : UpdateCustomerFlow {

  /**
   * A PublishRelay keeps no past value, so a subscriber sees only results emitted after it
   * subscribes.
   */
  private val results = PublishRelay.create<Result>()

  override fun showFirstScreen(
    parentKey: RegisterTreeKey,
    updateCustomerResultKey: UpdateCustomerResultKey,
    type: Type,
    contactValidationType: ContactValidationType,
    crmScopeType: CrmScopeType?,
    baseContact: Contact,
    eventLogger: UpdateCustomerEventLogger
  ) {
    // Logging and navigation both sit inside the callback, so neither happens unless the checker
    // invokes it.
    permissionChecker.runWhenAccessGranted(type.requiredPermission, Permission.MANAGE_CUSTOMERS) {
      eventLogger.logEvents(analytics)
      flow.get().set(
          getFirstScreen(
              parentKey, updateCustomerResultKey,
              type, contactValidationType, crmScopeType, baseContact
          )
      )
    }
  }

  /**
   * Each call draws a fresh random requestUuid, so two screens built from identical arguments
   * still carry distinct request ids.
   */
  fun getFirstScreen(
    parentKey: RegisterTreeKey,
    updateCustomerResultKey: UpdateCustomerResultKey,
    type: Type,
    contactValidationType: ContactValidationType,
    crmScopeType: CrmScopeType?,
    baseContact: Contact
  ): ContainerTreeKey {
    return EditCustomerBootstrapScreen(
        parentKey = parentKey,
        props = EditCustomerProps(
            maybeCrmScopeType = crmScopeType,
            type = type,
            contactValidationType = contactValidationType,
            contact = baseContact,
            updateCustomerResultKey = updateCustomerResultKey,
            requestUuid = UUID.randomUUID()
        ),
        workflowStarter = this
    )
  }

  /**
   * The relay is exposed as a plain Observable, so callers can only subscribe, and emitResult is
   * the only way to push a result in.
   */
  override fun results(): Observable<Result> = results
  override fun emitResult(result: Result) = results.accept(result)
}
