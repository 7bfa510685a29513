package com.squareup.ui.main

import com.squareup.container.ContainerTreeKey

/** A key of the payment UI's own screens, under which workflow scopes start. */
abstract class RegisterTreeKey : ContainerTreeKey()

/** The payment UI's first screen, where the payment flow starts its steps. */
object HomeScreen : RegisterTreeKey()
