/*
 * Assembles a ForegroundServiceStarter by passing seven dependencies to
 * CommonAppModule.Real.provideForegroundServiceStarter. Each dependency arrives as a Provider, and
 * get reads all seven at call time in constructor order and forwards them by position. The
 * provider order in get, create and the module method must therefore stay aligned. Nothing is
 * stored between calls, and a null result is rejected with a NullPointerException.
 */
package com.squareup

import android.app.Application
import com.squareup.foregroundservice.ForegroundServiceStarter
import com.squareup.notification.NotificationWrapper
import com.squareup.thread.enforcer.ThreadEnforcer
import com.squareup.thread.executor.MainThread
import com.squareup.util.Clock
import com.squareup.util.Res
import dagger.internal.Factory
import dagger.internal.Preconditions
import javax.inject.Provider

public class CommonAppModule_Real_ProvideForegroundServiceStarterFactory(
  private val applicationProvider: Provider<Application>,
  private val resProvider: Provider<Res>,
  private val notificationWrapperProvider: Provider<NotificationWrapper>,
  private val mainThreadProvider: Provider<MainThread>,
  private val threadEnforcerProvider: Provider<ThreadEnforcer>,
  private val longProvider: Provider<Long>,
  private val clockProvider: Provider<Clock>,
) : Factory<ForegroundServiceStarter> {
  override fun `get`(): ForegroundServiceStarter = provideForegroundServiceStarter(applicationProvider.get(),
      resProvider.get(), notificationWrapperProvider.get(), mainThreadProvider.get(),
      threadEnforcerProvider.get(), longProvider.get(), clockProvider.get())

  public companion object {
    @JvmStatic
    public fun create(
      applicationProvider: Provider<Application>,
      resProvider: Provider<Res>,
      notificationWrapperProvider: Provider<NotificationWrapper>,
      mainThreadProvider: Provider<MainThread>,
      threadEnforcerProvider: Provider<ThreadEnforcer>,
      longProvider: Provider<Long>,
      clockProvider: Provider<Clock>,
    ): CommonAppModule_Real_ProvideForegroundServiceStarterFactory = CommonAppModule_Real_ProvideForegroundServiceStarterFactory(applicationProvider,
        resProvider, notificationWrapperProvider, mainThreadProvider, threadEnforcerProvider,
        longProvider, clockProvider)

    // Can be called directly with values that are already resolved, which skips the providers, and
    // all seven arguments pass unchanged to the module.
    @JvmStatic
    public fun provideForegroundServiceStarter(
      application: Application,
      res: Res,
      notificationWrapper: NotificationWrapper,
      mainThread: MainThread,
      threadEnforcer: ThreadEnforcer,
      pingRequestToRemoveFromStartSessionMillis: Long,
      clock: Clock,
    ): ForegroundServiceStarter = Preconditions.checkNotNull(CommonAppModule.Real.provideForegroundServiceStarter(application,
        res, notificationWrapper, mainThread, threadEnforcer,
        pingRequestToRemoveFromStartSessionMillis, clock),
        "Cannot return null from a non-@Nullable @Provides method")
  }
}
