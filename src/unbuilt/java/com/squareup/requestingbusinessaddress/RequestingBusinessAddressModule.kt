/*
 * Dagger module that binds the real business address monitor to its interface. It also supplies
 * the stored flag saying whether the user resolved the address, read as false while unset.
 */
package com.squareup.requestingbusinessaddress

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.squareup.settings.LoggedInSettings
import dagger.Binds
import dagger.Module
import dagger.Provides

@Module
abstract class RequestingBusinessAddressModule {
  companion object {
    /**
     * Whether the user has resolved the business address.
     */
    @Provides @HasUserResolvedBusinessAddress
    fun provideHasUserResolvedBusinessAddress(
      @LoggedInSettings preferences: RxSharedPreferences
    ): Preference<Boolean> = preferences.getBoolean("user-resolved-business-address", false)
  }

  /**
   * Any injection of RequestBusinessAddressMonitor receives RealRequestBusinessAddressMonitor.
   */
  @Binds abstract fun bindRequestingBusinessAddress(
    realRequestBusinessAddressMonitor: RealRequestBusinessAddressMonitor
  ): RequestBusinessAddressMonitor
}
