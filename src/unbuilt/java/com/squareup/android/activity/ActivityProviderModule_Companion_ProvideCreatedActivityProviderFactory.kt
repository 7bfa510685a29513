/*
 * Supplies a CreatedActivityProvider by taking a ThreadEnforcer from its provider and passing it
 * to ActivityProviderModule.provideCreatedActivityProvider; the static helper throws if that call
 * returns null.
 */
package com.squareup.android.activity

import com.squareup.thread.enforcer.ThreadEnforcer
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import kotlin.jvm.JvmStatic

public class ActivityProviderModule_Companion_ProvideCreatedActivityProviderFactory(
  private val threadEnforcerProvider: Provider<ThreadEnforcer>,
) : Factory<CreatedActivityProvider> {
  /**
   * The ThreadEnforcer is requested from its provider on every call.
   */
  override fun `get`(): CreatedActivityProvider =
      provideCreatedActivityProvider(threadEnforcerProvider.get())

  public companion object {
    @JvmStatic
    public fun create(threadEnforcerProvider: Provider<ThreadEnforcer>):
        ActivityProviderModule_Companion_ProvideCreatedActivityProviderFactory =
        ActivityProviderModule_Companion_ProvideCreatedActivityProviderFactory(threadEnforcerProvider)

    // Can be called without a factory instance when a ThreadEnforcer is already at hand.
    @JvmStatic
    public fun provideCreatedActivityProvider(threadEnforcer: ThreadEnforcer):
        CreatedActivityProvider = Preconditions.checkNotNull(ActivityProviderModule.provideCreatedActivityProvider(threadEnforcer),
      "Cannot return null from a non-@Nullable @Provides method"
    )
  }
}
