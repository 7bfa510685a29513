package com.squareup.container

import com.squareup.workflow.MainAndModal
import com.squareup.workflow.legacy.Screen

/** The container's layers, from the bottom up. */
enum class PosLayering {
  CARD_OVER_SHEET,
  DIALOG
}

/** Puts the main screen on the [main] layer and the modal one on the [modal] layer. */
fun Map<MainAndModal, Screen<*, *>>.toPosScreen(
  main: PosLayering,
  modal: PosLayering
): Map<PosLayering, Screen<*, *>> = mapKeys { (key, _) -> if (key == MainAndModal.MAIN) main else modal }
