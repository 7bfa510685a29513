/*
 * Supplies the RPC Scheduler. It takes no inputs, so create always hands back the one INSTANCE.
 * Each get() asks Rx2SchedulerModule again.
 */
package com.squareup.thread

import dagger.internal.Factory
import dagger.internal.Preconditions

import io.reactivex.Scheduler

import kotlin.jvm.JvmStatic

class Rx2SchedulerModule_ProvideRpcSchedulerFactory private constructor() : Factory<Scheduler> {
  override fun get(): Scheduler {
    return provideRpcScheduler()
  }

  companion object {
    @JvmField
    val INSTANCE = Rx2SchedulerModule_ProvideRpcSchedulerFactory()

    @JvmStatic
    fun create(): Rx2SchedulerModule_ProvideRpcSchedulerFactory {
      return INSTANCE
    }

    @JvmStatic
    fun provideRpcScheduler(): Scheduler {
      // If the module returns null, checkNotNull throws with this message.
      return Preconditions.checkNotNull(
          Rx2SchedulerModule.provideRpcScheduler(),
          "Cannot return null from a non-@Nullable @Provides method")
    }
  }
}
