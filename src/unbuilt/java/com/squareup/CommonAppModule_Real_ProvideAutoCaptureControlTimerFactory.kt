/*
 * Supplies an AutoCaptureControlTimer from CommonAppModule.Real with no inputs. create returns a
 * single INSTANCE that sits behind a private constructor, and each get calls the module again.
 */
package com.squareup

import com.squareup.autocapture.AutoCaptureControlTimer
import dagger.internal.Factory
import dagger.internal.Preconditions

public class CommonAppModule_Real_ProvideAutoCaptureControlTimerFactory private constructor() : Factory<AutoCaptureControlTimer> {
  override fun `get`(): AutoCaptureControlTimer = provideAutoCaptureControlTimer()

  public companion object {
    @JvmField
    public val INSTANCE: CommonAppModule_Real_ProvideAutoCaptureControlTimerFactory =
        CommonAppModule_Real_ProvideAutoCaptureControlTimerFactory()

    @JvmStatic
    public fun create(): CommonAppModule_Real_ProvideAutoCaptureControlTimerFactory = INSTANCE

    // Throws a NullPointerException with the message below if the module hands back null.
    @JvmStatic
    public fun provideAutoCaptureControlTimer(): AutoCaptureControlTimer =
        Preconditions.checkNotNull(CommonAppModule.Real.provideAutoCaptureControlTimer(),
            "Cannot return null from a non-@Nullable @Provides method")
  }
}
