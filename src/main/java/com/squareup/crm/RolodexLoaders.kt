package com.squareup.crm

import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.crm.services.RolodexService
import com.squareup.protos.client.rolodex.GetMerchantResponse
import com.squareup.protos.client.rolodex.Group
import com.squareup.receiving.SuccessOrFailure
import io.reactivex.Observable
import java.io.IOException
import javax.inject.Inject
import mortar.MortarScope
import mortar.Scoped

/** The merchant's directory settings, such as its attribute schema, loaded once and on refresh. */
class RolodexMerchantLoader @Inject constructor(private val service: RolodexService) {
  private val merchant = BehaviorRelay.create<SuccessOrFailure<GetMerchantResponse>>()

  fun refresh() {
    merchant.accept(load { service.getMerchant() })
  }

  /** The latest load, loading first if there is none. */
  fun merchant(): Observable<SuccessOrFailure<GetMerchantResponse>> {
    if (!merchant.hasValue()) refresh()
    return merchant
  }
}

/** The merchant's groups, loaded when a scope it is registered in starts and on refresh. */
class RolodexGroupLoader @Inject constructor(private val service: RolodexService) : Scoped {
  private val groups = BehaviorRelay.create<List<Group>>()
  private val failure = BehaviorRelay.createDefault(false)

  fun refresh() {
    when (val result = load { service.listGroups() }) {
      is SuccessOrFailure.HandleSuccess -> {
        failure.accept(false)
        groups.accept(result.response)
      }
      is SuccessOrFailure.ShowFailure -> failure.accept(true)
    }
  }

  fun success(): Observable<List<Group>> = groups

  /** Whether the latest load failed. */
  fun failure(): Observable<Boolean> = failure

  override fun onEnterScope(scope: MortarScope) = refresh()

  override fun onExitScope() = Unit
}

private fun <T : Any> load(request: () -> T): SuccessOrFailure<T> = try {
  SuccessOrFailure.HandleSuccess(request())
} catch (e: IOException) {
  SuccessOrFailure.ShowFailure(retryable = true)
}
