/*
 * Checks that a message decoded from bytes holding only fields it does not declare keeps those
 * fields. It round-trips them through re-encoding, a builder and an Android Parcel, and the
 * adapter's redact drops them.
 */
package com.squareup.comms.protos.seller

import android.os.Parcel
import okio.ByteString.Companion.decodeHex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SellerSkippingPreAuthTipTest {
  @Test fun fieldsOfANewerSchema_surviveWireAndParcel_redactionDropsThem() {
    // Field 1 = 150 (varint), field 2 = "hi" (bytes), neither known to this message.
    val bytes = "08960112026869".decodeHex()
    val message = SellerSkippingPreAuthTip.ADAPTER.decode(bytes)
    // Re-encoding gives back the identical bytes, so the undeclared fields are kept rather than
    // discarded.
    assertEquals(bytes, message.encodeByteString())
    assertEquals(message, message.newBuilder().build())

    val parcel = Parcel.obtain()
    message.writeToParcel(parcel, 0)
    // Rewinds the parcel so the creator reads from the first byte written.
    parcel.setDataPosition(0)
    assertEquals(message, SellerSkippingPreAuthTip.CREATOR.createFromParcel(parcel))

    val redacted = SellerSkippingPreAuthTip.ADAPTER.redact(message)
    // Redaction leaves a message equal to an empty one, and it encodes to zero bytes.
    assertEquals(SellerSkippingPreAuthTip(), redacted)
    assertEquals(0, redacted.encode().size)
  }
}
