/*
 * Supplies a ServerClock as a dagger Factory. get() takes a service, clock, logger and thread
 * enforcer from their providers and hands them to CommonLoggedInModule.provideServerClock through
 * the static provideServerClock, which rejects a null result. create() only wraps the four
 * providers, and nothing is built until get() runs.
 */
package com.squareup

import com.squareup.account.ServerClock
import com.squareup.accountstatus.PersistentAccountStatusService
import com.squareup.logging.RemoteLogger
import com.squareup.thread.enforcer.ThreadEnforcer
import com.squareup.util.Clock
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider
import kotlin.jvm.JvmStatic

public class CommonLoggedInModule_Companion_ProvideServerClockFactory(
  private val serviceProvider: Provider<PersistentAccountStatusService>,
  private val clockProvider: Provider<Clock>,
  private val loggerProvider: Provider<RemoteLogger>,
  private val threadEnforcerProvider: Provider<ThreadEnforcer>,
) : Factory<ServerClock> {
  /**
   * Each call asks all four providers again, so whether the inputs are shared or fresh depends on
   * how those providers are scoped.
   */
  override fun `get`(): ServerClock = provideServerClock(serviceProvider.get(), clockProvider.get(),
      loggerProvider.get(), threadEnforcerProvider.get())

  public companion object {
    @JvmStatic
    public fun create(
      serviceProvider: Provider<PersistentAccountStatusService>,
      clockProvider: Provider<Clock>,
      loggerProvider: Provider<RemoteLogger>,
      threadEnforcerProvider: Provider<ThreadEnforcer>,
    ): CommonLoggedInModule_Companion_ProvideServerClockFactory =
        CommonLoggedInModule_Companion_ProvideServerClockFactory(serviceProvider, clockProvider,
        loggerProvider, threadEnforcerProvider)

    // If the module returns null, this throws with the given message rather than passing null to
    // callers that expect a non-null ServerClock.
    @JvmStatic
    public fun provideServerClock(
      service: PersistentAccountStatusService,
      clock: Clock,
      logger: RemoteLogger,
      threadEnforcer: ThreadEnforcer,
    ): ServerClock =
        Preconditions.checkNotNull(CommonLoggedInModule.provideServerClock(service, clock, logger,
        threadEnforcer),
      "Cannot return null from a non-@Nullable @Provides method"
    )
  }
}
