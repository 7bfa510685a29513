package com.squareup.container

import mortar.MortarScope

/**
 * A key in the container's history. The container gives each parent of the keys in the history a
 * mortar scope, under the scope of its own [parentKey]. Keys of the same class with the same parent
 * are equal, and so share a scope.
 */
abstract class ContainerTreeKey {
  open val parentKey: ContainerTreeKey?
    get() = null

  /** Starts this key's scope under its parent's; the container adds the key as [SERVICE_NAME]. */
  open fun buildScope(parentScope: MortarScope): MortarScope.Builder = parentScope.buildChild()

  /** True if this key, or one of its parents, is a [scopeClass]. */
  fun isInScopeOf(scopeClass: Class<*>): Boolean =
    scopeClass.isInstance(this) || parentKey?.isInScopeOf(scopeClass) == true

  override fun equals(other: Any?): Boolean =
    other is ContainerTreeKey && other.javaClass == javaClass && other.parentKey == parentKey

  override fun hashCode(): Int = javaClass.hashCode() * 31 + (parentKey?.hashCode() ?: 0)

  override fun toString(): String = javaClass.name

  companion object {
    const val SERVICE_NAME = "com.squareup.container.ContainerTreeKey"
  }
}
