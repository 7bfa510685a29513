/*
 * Dagger module that binds the Real workflow and view factory implementations, so injecting either
 * interface supplies them.
 */
package com.squareup.securetouchkeypad

import dagger.Binds
import dagger.Module

@Module abstract class SecureTouchKeypadModule {
  @Binds abstract fun bindSecureTouchKeypadWorkflow(
    secureTouchWorkflow: RealSecureTouchKeypadWorkflow
  ): SecureTouchKeypadWorkflow

  @Binds abstract fun bindSecureTouchViewFactory(
    secureTouchViewFactory: RealSecureTouchKeypadViewFactory
  ): SecureTouchKeypadViewFactory
}
