/*
 * Turns a Thumbor into an EnsureThumborRequestTransformer by calling the module's
 * provideEnsureThumbor. The Thumbor is read from its provider on each get call, not when the
 * factory is created, so the binding behind it is resolved only when a transformer is requested.
 */
package com.squareup

import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import shadow.com.squareup.picasso.pollexor.EnsureThumborRequestTransformer
import shadow.com.squareup.pollexor.Thumbor

public class CommonAppModule_Companion_ProvideEnsureThumborFactory(
  private val thumborProvider: Provider<Thumbor>,
) : Factory<EnsureThumborRequestTransformer> {
  override fun `get`(): EnsureThumborRequestTransformer =
      provideEnsureThumbor(thumborProvider.get())

  public companion object {
    @JvmStatic
    public fun create(thumborProvider: Provider<Thumbor>): CommonAppModule_Companion_ProvideEnsureThumborFactory =
        CommonAppModule_Companion_ProvideEnsureThumborFactory(thumborProvider)

    // A null from the module becomes a NullPointerException here.
    @JvmStatic
    public fun provideEnsureThumbor(thumbor: Thumbor): EnsureThumborRequestTransformer = Preconditions.checkNotNull(CommonAppModule.provideEnsureThumbor(thumbor),
        "Cannot return null from a non-@Nullable @Provides method")
  }
}
