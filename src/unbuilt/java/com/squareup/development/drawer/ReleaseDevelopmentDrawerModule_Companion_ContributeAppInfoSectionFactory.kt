/*
 * Stateless singleton Dagger factory for the DevDrawerSection set from the module's companion;
 * create() returns the object itself, and each get() calls the companion again, throwing if it
 * returns null.
 */
package com.squareup.development.drawer

import dagger.internal.Factory
import dagger.internal.Preconditions

object ReleaseDevelopmentDrawerModule_Companion_ContributeAppInfoSectionFactory :
    Factory<Set<DevDrawerSection>> {
  override fun `get`(): Set<DevDrawerSection> = contributeAppInfoSection()

  @JvmStatic
  fun create(): ReleaseDevelopmentDrawerModule_Companion_ContributeAppInfoSectionFactory = this

  @JvmStatic
  fun contributeAppInfoSection(): Set<DevDrawerSection> =
      Preconditions.checkNotNull(
          ReleaseDevelopmentDrawerModule.Companion.contributeAppInfoSection(),
          "Cannot return null from a non-@Nullable @Provides method"
      )
}
