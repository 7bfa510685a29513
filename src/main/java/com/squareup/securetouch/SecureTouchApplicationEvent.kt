package com.squareup.securetouch

/** What the app tells the card reader about secure touch. */
interface SecureTouchApplicationEvent

/** Asks the reader to turn secure touch on again, for the keypad or the accessible keypad. */
object EnableSecureTouch : SecureTouchApplicationEvent

/** The keypad's key rectangles, for the reader to map touches to keys. */
open class SecureTouchKeypadActive(
  open val keyCoordinates: Map<SecureKey?, SecureTouchRect>,
  /** The accessible keypad's center; null for the regular keypad. */
  val centerPoint: SecureTouchPoint?
) : SecureTouchApplicationEvent

/** The keys of the secure keypad and the buttons around it. */
enum class SecureKey {
  One, Two, Three, Four, Five, Six, Seven, Eight, Nine, EmptySpace, Zero, Delete,
  Cancel, Accessibility, Done;

  companion object {
    /** The key at this index among the key views of layout keypad_view_keys. */
    fun forKeypadIndex(index: Int): SecureKey = values()[index]
  }
}

data class SecureTouchRect(
  var left: Int = 0,
  var top: Int = 0,
  var right: Int = 0,
  var bottom: Int = 0
)

data class SecureTouchPoint(
  val x: Int,
  val y: Int
)
