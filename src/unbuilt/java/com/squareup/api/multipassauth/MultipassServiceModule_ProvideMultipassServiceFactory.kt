/*
 * Supplies a MultipassService that MultipassServiceModule builds from a ServiceCreator taken from
 * its provider, and throws if the module returns null.
 */
package com.squareup.api.multipassauth

import com.squareup.api.ServiceCreator
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import kotlin.jvm.JvmStatic

public class MultipassServiceModule_ProvideMultipassServiceFactory(
  private val serviceCreatorProvider: Provider<ServiceCreator>,
) : Factory<MultipassService> {
  /**
   * The ServiceCreator is fetched when get() is called, not when create() builds the factory.
   */
  override fun `get`(): MultipassService = provideMultipassService(serviceCreatorProvider.get())

  public companion object {
    @JvmStatic
    public fun create(serviceCreatorProvider: Provider<ServiceCreator>):
        MultipassServiceModule_ProvideMultipassServiceFactory =
        MultipassServiceModule_ProvideMultipassServiceFactory(serviceCreatorProvider)

    // The null check turns a null from the module into an immediate failure with a fixed message.
    @JvmStatic
    public fun provideMultipassService(serviceCreator: ServiceCreator): MultipassService =
        Preconditions.checkNotNull(MultipassServiceModule.provideMultipassService(serviceCreator),
      "Cannot return null from a non-@Nullable @Provides method"
    )
  }
}
