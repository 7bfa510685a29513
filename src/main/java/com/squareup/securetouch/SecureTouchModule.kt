/*
 * Dagger module that binds each secure touch interface to its concrete implementation, so
 * injection hands out those classes wherever the interfaces are requested. It also includes the
 * keypad module's bindings. The module holds only abstract @Binds methods, so it creates no
 * instances itself, and each bound implementation must be injectable on its own.
 */
package com.squareup.securetouch

import com.squareup.securetouchkeypad.SecureTouchKeypadModule
import dagger.Binds
import dagger.Module

@Module(includes = [SecureTouchKeypadModule::class])
abstract class SecureTouchModule {
  @Binds abstract fun bindSecureTouchWorkflow(
    real: RealSecureTouchWorkflow
  ): SecureTouchWorkflow

  @Binds abstract fun bindSecureTouchViewFactory(
    real: RealSecureTouchViewFactory
  ): SecureTouchViewFactory

  @Binds abstract fun bindSecureTouchWorkflowLauncher(
    real: RealSecureTouchWorkflowLauncher
  ): SecureTouchWorkflowLauncher

  @Binds abstract fun provideSecureTouchWorkflowResultRelay(
    real: SecureTouchWorkflowResultRelay
  ): SecureTouchResultRelay

  @Binds abstract fun provideSecureTouchEventForwarding(
    real: RealSecureTouchEventForwarding
  ): SecureTouchEventForwarding

  @Binds abstract fun bindSecureTouchWorkflowResultRunner(
    real: RealSecureTouchWorkflowResultRunner
  ): SecureTouchWorkflowResultRunner

  @Binds abstract fun bindCurrentSecureTouchMode(
    real: RealCurrentSecureTouchMode
  ): CurrentSecureTouchMode
}
