/*
 * Dagger factory that supplies a MerchantProfileService. Each get() call resolves the
 * ServiceCreator provider anew and hands it to the module's static provide method.
 */
package com.squareup.merchantprofile

import com.squareup.api.ServiceCreator
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

class MerchantProfileServiceModule_ProvideMerchantProfileServiceFactory(
  private val provider: Provider<ServiceCreator>
) : Factory<MerchantProfileService> {
  override fun get(): MerchantProfileService = provideMerchantProfileService(provider.get())

  companion object {
    @JvmStatic
    fun create(
      provider: Provider<ServiceCreator>
    ): MerchantProfileServiceModule_ProvideMerchantProfileServiceFactory =
        MerchantProfileServiceModule_ProvideMerchantProfileServiceFactory(provider)

    // Wraps the module's provide method so that a null result throws at once with the given
    // message instead of being injected.
    @JvmStatic
    fun provideMerchantProfileService(serviceCreator: ServiceCreator): MerchantProfileService =
        Preconditions.checkNotNull(
            MerchantProfileServiceModule.provideMerchantProfileService(serviceCreator),
            "Cannot return null from a non-@Nullable @Provides method"
        )
  }
}
