package com.squareup.cardreader

/** A card reader connected to the device; [id] is null until the reader has one. */
interface CardReader {
  val id: CardReaderId?
}

/** Tells connected card readers apart. */
data class CardReaderId(val id: Int)

/** What a card reader tells about itself with its events. */
data class CardReaderInfo(val cardReaderId: CardReaderId?)
