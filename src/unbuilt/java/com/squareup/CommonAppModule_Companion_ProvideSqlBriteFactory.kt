/*
 * Supplies a SqlBrite from the module's no-argument provideSqlBrite and rejects null with a
 * NullPointerException. The factory has no inputs or state, so it is a single INSTANCE behind a
 * private constructor, and create returns that instance.
 */
package com.squareup

import dagger.internal.Factory
import dagger.internal.Preconditions
import shadow.com.squareup.sqlbrite3.SqlBrite

public class CommonAppModule_Companion_ProvideSqlBriteFactory private constructor() : Factory<SqlBrite> {
  override fun `get`(): SqlBrite = provideSqlBrite()

  public companion object {
    @JvmField
    public val INSTANCE: CommonAppModule_Companion_ProvideSqlBriteFactory =
        CommonAppModule_Companion_ProvideSqlBriteFactory()

    @JvmStatic
    public fun create(): CommonAppModule_Companion_ProvideSqlBriteFactory = INSTANCE

    @JvmStatic
    public fun provideSqlBrite(): SqlBrite = Preconditions.checkNotNull(CommonAppModule.provideSqlBrite(),
        "Cannot return null from a non-@Nullable @Provides method")
  }
}
