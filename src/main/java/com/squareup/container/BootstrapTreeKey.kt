package com.squareup.container

import mortar.MortarScope

/**
 * A key that starts a runner: on top of the history, the container builds the scope of its
 * [parentKey], where the runner's services are registered, and hands it to [doRegister].
 */
abstract class BootstrapTreeKey : ContainerTreeKey() {
  abstract override val parentKey: ContainerTreeKey

  abstract fun doRegister(scope: MortarScope)
}
