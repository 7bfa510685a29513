/*
 * Dagger factory for the resolved-business-address preference. It pulls RxSharedPreferences from
 * the provider and delegates to the module's companion method.
 */
package com.squareup.requestingbusinessaddress

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

public class RequestingBusinessAddressModule_Companion_ProvideHasUserResolvedBusinessAddressFactory(
  private val provider: Provider<RxSharedPreferences>
) : Factory<Preference<Boolean>> {
  /**
   * Fetches the preferences from the provider on every call, so nothing is cached here.
   */
  public override fun `get`(): Preference<Boolean> =
      provideHasUserResolvedBusinessAddress(provider.`get`())

  public companion object {
    @JvmStatic
    public fun create(provider: Provider<RxSharedPreferences>):
        RequestingBusinessAddressModule_Companion_ProvideHasUserResolvedBusinessAddressFactory =
        RequestingBusinessAddressModule_Companion_ProvideHasUserResolvedBusinessAddressFactory(provider)

    // Throws NullPointerException with the given message if the module method returns null.
    @JvmStatic
    public fun provideHasUserResolvedBusinessAddress(preferences: RxSharedPreferences):
        Preference<Boolean> =
        Preconditions.checkNotNull(RequestingBusinessAddressModule.provideHasUserResolvedBusinessAddress(preferences),
        "Cannot return null from a non-@Nullable @Provides method")
  }
}
