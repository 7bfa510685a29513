/*
 * Supplies a FullScreenModeSwitcher by calling the module's provider method and rejecting a null
 * result. The factory keeps no state, so one shared INSTANCE serves every caller, and both create
 * and get lead to the same module call.
 */
package anvil.module.com.squareup.sdk.reader.anvil

import com.squareup.fullscreen.FullScreenModeSwitcher
import dagger.internal.Factory
import dagger.internal.Preconditions

/**
 * The private constructor leaves INSTANCE as the only object of this class.
 */
public class ReaderSdk1AnvilAppModuleAnvilModule_Companion_ProvideComSquareupFullscreenNoopFullScreenModeSwitcherFactory private constructor() :
    Factory<FullScreenModeSwitcher> {
  override fun `get`(): FullScreenModeSwitcher = provideComSquareupFullscreenNoopFullScreenModeSwitcher()

  public companion object {
    @JvmField
    public val INSTANCE: ReaderSdk1AnvilAppModuleAnvilModule_Companion_ProvideComSquareupFullscreenNoopFullScreenModeSwitcherFactory =
        ReaderSdk1AnvilAppModuleAnvilModule_Companion_ProvideComSquareupFullscreenNoopFullScreenModeSwitcherFactory()

    @JvmStatic
    public fun create(): ReaderSdk1AnvilAppModuleAnvilModule_Companion_ProvideComSquareupFullscreenNoopFullScreenModeSwitcherFactory
        = INSTANCE

    // If the module returns null, this throws a NullPointerException carrying the message below.
    @JvmStatic
    public fun provideComSquareupFullscreenNoopFullScreenModeSwitcher(): FullScreenModeSwitcher =
        Preconditions.checkNotNull(ReaderSdk1AnvilAppModuleAnvilModule.provideComSquareupFullscreenNoopFullScreenModeSwitcher(),
            "Cannot return null from a non-@Nullable @Provides method")
  }
}
