/*
 * Dagger factory for DepositScheduleService. Each get() resolves a ServiceCreator from its
 * provider and passes it to the module's provider method, returning whatever that method gives
 * back.
 */
package com.squareup.depositschedule

import com.squareup.api.ServiceCreator
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

class DepositScheduleServiceMainModule_ProvideDepositScheduleServiceFactory(
  private val serviceCreatorProvider: Provider<ServiceCreator>
) : Factory<DepositScheduleService> {
  override fun `get`(): DepositScheduleService =
      provideDepositScheduleService(serviceCreatorProvider.`get`())

  companion object {
    // Only wraps the provider; no ServiceCreator is resolved until get() runs.
    @JvmStatic
    fun create(serviceCreatorProvider: Provider<ServiceCreator>):
        DepositScheduleServiceMainModule_ProvideDepositScheduleServiceFactory =
        DepositScheduleServiceMainModule_ProvideDepositScheduleServiceFactory(serviceCreatorProvider)

    // A null from the module method fails here with the given message instead of reaching callers.
    @JvmStatic
    fun provideDepositScheduleService(serviceCreator: ServiceCreator): DepositScheduleService =
        Preconditions.checkNotNull(
            DepositScheduleServiceMainModule.provideDepositScheduleService(serviceCreator),
            "Cannot return null from a non-@Nullable @Provides method"
        )
  }
}
