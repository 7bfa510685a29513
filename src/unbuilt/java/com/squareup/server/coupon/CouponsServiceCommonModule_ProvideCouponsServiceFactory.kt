/*
 * Supplies CouponsService to the dependency graph. create wraps a ServiceCreator provider, and
 * each get() pulls a fresh ServiceCreator and asks CouponsServiceCommonModule for a service.
 * Nothing is cached, so each get() calls the module again.
 */
package com.squareup.server.coupon

import com.squareup.api.ServiceCreator
import com.squareup.server.coupons.CouponsService

import dagger.internal.Factory
import dagger.internal.Preconditions

import javax.inject.Provider

import kotlin.jvm.JvmStatic

class CouponsServiceCommonModule_ProvideCouponsServiceFactory(
  private val serviceCreatorProvider: Provider<ServiceCreator>
) : Factory<CouponsService> {

  override fun get(): CouponsService {
    return provideCouponsService(serviceCreatorProvider.get())
  }

  companion object {
    @JvmStatic
    fun create(serviceCreatorProvider: Provider<ServiceCreator>): CouponsServiceCommonModule_ProvideCouponsServiceFactory {
      return CouponsServiceCommonModule_ProvideCouponsServiceFactory(serviceCreatorProvider)
    }

    @JvmStatic
    fun provideCouponsService(serviceCreator: ServiceCreator): CouponsService {
      // If the module returns null, checkNotNull throws a NullPointerException carrying this
      // message.
      return Preconditions.checkNotNull(
          CouponsServiceCommonModule.provideCouponsService(serviceCreator),
          "Cannot return null from a non-@Nullable @Provides method")
    }
  }
}
