/*
 * A protocol message that declares no fields, so it carries only its unknown fields and acts as a
 * bare signal. Its ADAPTER decodes every tag into unknownFields and writes those bytes back
 * unchanged, so data from a newer schema survives a round trip. CREATOR lets the message cross
 * Android parcels through the same adapter.
 */
package com.squareup.comms.protos.seller

import android.os.Parcelable
import com.squareup.wire.AndroidMessage
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import okio.ByteString

class SellerSkippingPreAuthTip(
  unknownFields: ByteString = ByteString.EMPTY
) : AndroidMessage<SellerSkippingPreAuthTip, SellerSkippingPreAuthTip.Builder>(
    ADAPTER, unknownFields
) {
  override fun newBuilder(): SellerSkippingPreAuthTip.Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal exactly when their unknown-field bytes match, so any two empty
   * messages are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SellerSkippingPreAuthTip) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "SellerSkippingPreAuthTip{}"

  fun copy(unknownFields: ByteString = this.unknownFields): SellerSkippingPreAuthTip =
      SellerSkippingPreAuthTip(unknownFields)

  class Builder : Message.Builder<SellerSkippingPreAuthTip, Builder>() {
    override fun build(): SellerSkippingPreAuthTip =
        SellerSkippingPreAuthTip(unknownFields = buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SellerSkippingPreAuthTip> = object : ProtoAdapter<SellerSkippingPreAuthTip>(
        FieldEncoding.LENGTH_DELIMITED,
        SellerSkippingPreAuthTip::class
      ) {
      // The size is just the unknown bytes because there are no declared fields, so an empty
      // message encodes to zero bytes.
      override fun encodedSize(value: SellerSkippingPreAuthTip): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: SellerSkippingPreAuthTip) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SellerSkippingPreAuthTip {
        // Every tag is unknown here, so forEachTag collects all of them into the returned bytes.
        val unknownFields = reader.forEachTag { tag -> reader.readUnknownField(tag) }
        return SellerSkippingPreAuthTip(unknownFields)
      }

      // Redacting drops the unknown bytes and leaves an empty message.
      override fun redact(value: SellerSkippingPreAuthTip): SellerSkippingPreAuthTip =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    @JvmField
    val CREATOR: Parcelable.Creator<SellerSkippingPreAuthTip> = AndroidMessage
        .newCreator(ADAPTER)
  }
}
