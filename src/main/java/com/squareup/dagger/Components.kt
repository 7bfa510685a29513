package com.squareup.dagger

import mortar.MortarScope

/** Finds the object graph (component) that a mortar scope, or one of its parents, holds. */
object Components {
  const val SERVICE_NAME = "com.squareup.dagger.Components"

  @JvmStatic
  fun <T> component(scope: MortarScope, componentClass: Class<T>): T =
    componentClass.cast(scope.getService(SERVICE_NAME))
}
