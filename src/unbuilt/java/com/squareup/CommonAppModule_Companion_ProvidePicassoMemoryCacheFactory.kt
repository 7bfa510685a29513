/*
 * Produces the Picasso memory Cache from the Application by calling the module's
 * providePicassoMemoryCache. get reads the Application provider on every call, and this class
 * stores nothing between calls.
 */
package com.squareup

import android.app.Application
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import shadow.com.squareup.picasso.Cache

public class CommonAppModule_Companion_ProvidePicassoMemoryCacheFactory(
  private val applicationProvider: Provider<Application>,
) : Factory<Cache> {
  override fun `get`(): Cache = providePicassoMemoryCache(applicationProvider.get())

  public companion object {
    @JvmStatic
    public fun create(applicationProvider: Provider<Application>):
        CommonAppModule_Companion_ProvidePicassoMemoryCacheFactory = CommonAppModule_Companion_ProvidePicassoMemoryCacheFactory(applicationProvider)

    // A null return from the module is turned into a NullPointerException with the message below.
    @JvmStatic
    public fun providePicassoMemoryCache(application: Application): Cache = Preconditions.checkNotNull(CommonAppModule.providePicassoMemoryCache(application),
        "Cannot return null from a non-@Nullable @Provides method")
  }
}
