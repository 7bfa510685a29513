/*
 * Supplies the RPC CoroutineDispatcher. It needs no inputs, so create always returns the single
 * INSTANCE. Each get() still calls CoroutineDispatcherModule again.
 */
package com.squareup.thread

import dagger.internal.Factory
import dagger.internal.Preconditions

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The private constructor forces callers to use INSTANCE.
 */
class CoroutineDispatcherModule_Companion_ProvideRpcDispatcherFactory private constructor() : Factory<CoroutineDispatcher> {
  override fun get(): CoroutineDispatcher {
    return provideRpcDispatcher()
  }

  companion object {
    @JvmField
    val INSTANCE = CoroutineDispatcherModule_Companion_ProvideRpcDispatcherFactory()

    @JvmStatic
    fun create(): CoroutineDispatcherModule_Companion_ProvideRpcDispatcherFactory {
      return INSTANCE
    }

    @JvmStatic
    fun provideRpcDispatcher(): CoroutineDispatcher {
      // If the module returns null, checkNotNull throws a NullPointerException with this message.
      return Preconditions.checkNotNull(
          CoroutineDispatcherModule.provideRpcDispatcher(),
          "Cannot return null from a non-@Nullable @Provides method")
    }
  }
}
