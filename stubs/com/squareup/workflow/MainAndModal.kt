// Stand-in for the main / modal screen split of the workflow library, which no registry serves.
package com.squareup.workflow

import com.squareup.container.PosLayering
import com.squareup.workflow.legacy.Screen

/** Where a screen goes: the main layer or the modal one above it. */
enum class MainAndModal {
  MAIN,
  MODAL;

  companion object {
    fun onlyScreen(screen: Screen<*, *>): Map<MainAndModal, Screen<*, *>> = mapOf(MAIN to screen)

    fun partial(mainScreen: Screen<*, *>): Map<MainAndModal, Screen<*, *>> = onlyScreen(mainScreen)
  }
}

/**
 * Says whether the container may keep these screens in its saved history. This container saves no
 * history, so the screens are the same either way.
 */
@Suppress("UNUSED_PARAMETER")
fun Map<PosLayering, Screen<*, *>>.withPersistence(persistent: Boolean): Map<PosLayering, Screen<*, *>> = this
