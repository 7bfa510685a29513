/*
 * Builds a Picasso instance from an Application, a Cache and an EnsureThumborRequestTransformer.
 * Each get call pulls a value from every provider at that moment and passes all three to the
 * module's providePicasso. This class caches nothing, so whether callers share one Picasso depends
 * on the module and the binding rather than on this factory.
 */
package com.squareup

import android.app.Application
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import shadow.com.squareup.picasso.Cache
import shadow.com.squareup.picasso.Picasso
import shadow.com.squareup.picasso.pollexor.EnsureThumborRequestTransformer

public class CommonAppModuleProdWithoutServer_Companion_ProvidePicassoFactory(
  private val applicationProvider: Provider<Application>,
  private val cacheProvider: Provider<Cache>,
  private val transformerProvider: Provider<EnsureThumborRequestTransformer>,
) : Factory<Picasso> {
  override fun `get`(): Picasso = providePicasso(applicationProvider.get(), cacheProvider.get(),
      transformerProvider.get())

  public companion object {
    @JvmStatic
    public fun create(
      applicationProvider: Provider<Application>,
      cacheProvider: Provider<Cache>,
      transformerProvider: Provider<EnsureThumborRequestTransformer>,
    ): CommonAppModuleProdWithoutServer_Companion_ProvidePicassoFactory = CommonAppModuleProdWithoutServer_Companion_ProvidePicassoFactory(applicationProvider,
        cacheProvider, transformerProvider)

    // Fails with a NullPointerException carrying the message below when the module method returns
    // null, so callers never receive a null Picasso.
    @JvmStatic
    public fun providePicasso(
      application: Application,
      cache: Cache,
      transformer: EnsureThumborRequestTransformer,
    ): Picasso = Preconditions.checkNotNull(CommonAppModuleProdWithoutServer.providePicasso(application,
        cache, transformer), "Cannot return null from a non-@Nullable @Provides method")
  }
}
