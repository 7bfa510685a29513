package com.squareup.container

import android.os.Parcel
import android.os.Parcelable
import com.squareup.workflow.Snapshot
import okio.ByteString.Companion.toByteString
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

/** This screen on [layer]. */
fun Screen<*, *>.toPosLayer(layer: PosLayering): Map<PosLayering, Screen<*, *>> = mapOf(layer to this)

/** This state parceled, as its workflow's snapshot; readParcelable reads it back. */
fun Parcelable.toSnapshot(): Snapshot {
  val parcel = Parcel.obtain()
  parcel.writeParcelable(this, 0)
  val bytes = parcel.marshall()
  parcel.recycle()
  return Snapshot.of(bytes.toByteString())
}
