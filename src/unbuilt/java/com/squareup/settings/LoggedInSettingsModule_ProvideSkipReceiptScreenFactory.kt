/*
 * Supplies the skip-receipt-screen Preference<Boolean> to the dependency graph. Each get() pulls
 * the RxSharedPreferences from its provider and asks LoggedInSettingsModule to build the
 * preference. Nothing is cached here, so each get() calls the module again.
 */
package com.squareup.settings

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

import dagger.internal.Factory
import dagger.internal.Preconditions

import javax.inject.Provider

import kotlin.jvm.JvmStatic

class LoggedInSettingsModule_ProvideSkipReceiptScreenFactory(
  private val rxPrefsProvider: Provider<RxSharedPreferences>
) : Factory<Preference<Boolean>> {

  override fun get(): Preference<Boolean> {
    return provideSkipReceiptScreen(rxPrefsProvider.get())
  }

  companion object {
    @JvmStatic
    fun create(rxPrefsProvider: Provider<RxSharedPreferences>): LoggedInSettingsModule_ProvideSkipReceiptScreenFactory {
      return LoggedInSettingsModule_ProvideSkipReceiptScreenFactory(rxPrefsProvider)
    }

    @JvmStatic
    fun provideSkipReceiptScreen(rxPrefs: RxSharedPreferences): Preference<Boolean> {
      // If the module returns null, checkNotNull throws a NullPointerException carrying this
      // message.
      return Preconditions.checkNotNull(
          LoggedInSettingsModule.provideSkipReceiptScreen(rxPrefs),
          "Cannot return null from a non-@Nullable @Provides method")
    }
  }
}
