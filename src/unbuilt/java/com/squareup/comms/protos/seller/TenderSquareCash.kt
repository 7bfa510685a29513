/*
 * A protocol message with an optional int64 amount under tag 1, an optional nested TipRequirements
 * under tag 2, and preserved unknown fields. The Builder, copy and newBuilder all carry the same
 * three values. ADAPTER sizes, encodes, decodes and redacts them in tag order, and encodedSize
 * must add up exactly what encode writes. CREATOR parcels the message through ADAPTER.
 */
package com.squareup.comms.protos.seller

import android.os.Parcelable
import shadow.com.squareup.wire.AndroidMessage
import shadow.com.squareup.wire.FieldEncoding
import shadow.com.squareup.wire.Message
import shadow.com.squareup.wire.ProtoAdapter
import shadow.com.squareup.wire.ProtoReader
import shadow.com.squareup.wire.ProtoWriter
import shadow.com.squareup.wire.WireField
import shadow.okio.ByteString

class TenderSquareCash(
  amount: Long? = null,
  pre_auth_tip_requirements: TipRequirements? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : AndroidMessage<TenderSquareCash, TenderSquareCash.Builder>(
    ADAPTER, unknownFields
) {
  @WireField(
      adapter = "shadow.com.squareup.wire.ProtoAdapter#INT64",
      tag = 1
  )
  val amount: Long? = amount

  @WireField(
      adapter = "com.squareup.comms.protos.seller.TipRequirements#ADAPTER",
      tag = 2
  )
  val pre_auth_tip_requirements: TipRequirements? = pre_auth_tip_requirements

  /**
   * Unknown fields are copied into the builder so that a rebuilt message keeps them.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.amount = amount
    builder.pre_auth_tip_requirements = pre_auth_tip_requirements
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TenderSquareCash) return false
    return unknownFields == other.unknownFields && 
        amount == other.amount && 
        pre_auth_tip_requirements == other.pre_auth_tip_requirements
  }

  /**
   * The hash is cached in the base class's hashCode slot, with 0 meaning not yet computed, so a
   * message whose hash really is 0 recomputes it on each call. Null fields add 0. For example,
   * amount 5 with no tip requirements gives h*1369 + 185, where h is the unknown-fields hash.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (amount?.hashCode() ?: 0)
      result = result * 37 + (pre_auth_tip_requirements?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Only non-null fields are listed, so a message with just amount 5 prints
    // TenderSquareCash{amount=5} and an empty one prints TenderSquareCash{}.
    if (amount != null) result += """amount=$amount"""
    if (pre_auth_tip_requirements != null) result += """pre_auth_tip_requirements=$pre_auth_tip_requirements"""
    return result.joinToString(prefix = "TenderSquareCash{", separator = ", ", postfix = "}")
  }

  fun copy(
    amount: Long? = this.amount,
    pre_auth_tip_requirements: TipRequirements? = this.pre_auth_tip_requirements,
    unknownFields: ByteString = this.unknownFields
  ): TenderSquareCash = TenderSquareCash(amount, pre_auth_tip_requirements, unknownFields)

  class Builder : Message.Builder<TenderSquareCash, Builder>() {
    // The fields are public for direct Java access, and they can also be set through the chainable
    // setters below.
    @JvmField
    var amount: Long? = null

    @JvmField
    var pre_auth_tip_requirements: TipRequirements? = null

    fun amount(amount: Long?): Builder {
      this.amount = amount
      return this
    }

    fun pre_auth_tip_requirements(pre_auth_tip_requirements: TipRequirements?): Builder {
      this.pre_auth_tip_requirements = pre_auth_tip_requirements
      return this
    }

    override fun build(): TenderSquareCash =
        TenderSquareCash(amount, pre_auth_tip_requirements, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TenderSquareCash> = object : ProtoAdapter<TenderSquareCash>(
        FieldEncoding.LENGTH_DELIMITED,
        TenderSquareCash::class
      ) {
      override fun encodedSize(value: TenderSquareCash): Int {
        var size = value.unknownFields.size
        // A null field contributes zero bytes, which matches encode, since encode writes nothing
        // for it.
        size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.amount)
        size += TipRequirements.ADAPTER.encodedSizeWithTag(2, value.pre_auth_tip_requirements)
        return size
      }

      override fun encode(writer: ProtoWriter, value: TenderSquareCash) {
        ProtoAdapter.INT64.encodeWithTag(writer, 1, value.amount)
        TipRequirements.ADAPTER.encodeWithTag(writer, 2, value.pre_auth_tip_requirements)
        // Unknown fields are written last, after the known tags.
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TenderSquareCash {
        var amount: Long? = null
        var pre_auth_tip_requirements: TipRequirements? = null
        // If a tag appears more than once, the later value overwrites the earlier one; any other
        // tag is kept as unknown.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> amount = ProtoAdapter.INT64.decode(reader)
            2 -> pre_auth_tip_requirements = TipRequirements.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TenderSquareCash(amount, pre_auth_tip_requirements, unknownFields)
      }

      // The amount is kept, the nested tip requirements go through their own redaction, and
      // unknown fields are dropped.
      override fun redact(value: TenderSquareCash): TenderSquareCash = value.copy(
          pre_auth_tip_requirements = value.pre_auth_tip_requirements?.let(TipRequirements.ADAPTER::redact),
          unknownFields = ByteString.EMPTY
      )
    }

    @JvmField
    val CREATOR: Parcelable.Creator<TenderSquareCash> = AndroidMessage
        .newCreator(ADAPTER)
  }
}
