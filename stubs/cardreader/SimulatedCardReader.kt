// Stand-in for the card reader, a device this project cannot have: its secure-touch PIN pad, its
// connection to the device and its chip card slot.
package cardreader

import com.squareup.cardreader.CardReader
import com.squareup.cardreader.CardReaderHub
import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardReaderInfo
import com.squareup.cardreader.ui.api.EmvDipScreenHandler
import com.squareup.securetouch.EnableSecureTouch
import com.squareup.securetouch.KeypadAccessibilityPressed
import com.squareup.securetouch.KeypadDeletePressed
import com.squareup.securetouch.KeypadDigitPressed
import com.squareup.securetouch.KeypadInvalidAction
import com.squareup.securetouch.MotionTouchEventDevOnly
import com.squareup.securetouch.SecureKey
import com.squareup.securetouch.SecureTouchApplicationEvent
import com.squareup.securetouch.SecureTouchDisabled
import com.squareup.securetouch.SecureTouchEnabled
import com.squareup.securetouch.SecureTouchEventForwarding
import com.squareup.securetouch.SecureTouchFailure
import com.squareup.securetouch.SecureTouchFeatureEvent
import com.squareup.securetouch.SecureTouchKeypadActive
import com.squareup.securetouch.SecureTouchRect
import com.squareup.securetouch.SecureTouchUserCancelled
import com.squareup.securetouch.SecureTouchUserDone

/**
 * A card reader with a secure-touch PIN pad. It turns secure touch on when it asks for a PIN and
 * when the app asks again, takes the keypad's key rectangles, and turns touches on the screen (the
 * keypad's development touches, or [touch]) into key events. It keeps the PIN's digits to itself,
 * takes Done only after four of them, and turns secure touch off after Done, Cancel, the
 * accessibility key and a failure.
 *
 * It is attached to the device ([attach], [detach]) through the [hub], and tells the
 * [emvDipScreenHandler] of each chip card inserted and removed while attached.
 */
class SimulatedCardReader(
  private val forwarding: SecureTouchEventForwarding,
  private val hub: CardReaderHub,
  private val emvDipScreenHandler: EmvDipScreenHandler
) : CardReader {
  override val id = CardReaderId(1)
  private var keys: Map<SecureKey?, SecureTouchRect> = emptyMap()
  private val pin = StringBuilder()
  private var attached = false
  private var cardInserted = false

  private var secureTouchEnabled = false

  init {
    forwarding.eventsForReader().subscribe(::onApplicationEvent)
  }

  /** The reader needs the buyer's PIN for the card in it. */
  fun requestPin() = enable()

  /** A touch on the reader's secure screen, in the keypad's coordinates. */
  private fun touch(x: Int, y: Int) {
    if (!secureTouchEnabled) return
    val key = keys.entries
        .firstOrNull { (_, rect) -> x in rect.left until rect.right && y in rect.top until rect.bottom }
        ?.key
    if (key == null) forwarding.forwardFromReader(KeypadInvalidAction) else press(key)
  }

  /** A key pressed on the reader, as the accessible keypad's are. */
  fun press(key: SecureKey) {
    if (!secureTouchEnabled) return
    val event = when (key) {
      SecureKey.EmptySpace -> KeypadInvalidAction
      SecureKey.Delete -> KeypadDeletePressed.also { if (pin.isNotEmpty()) pin.setLength(pin.length - 1) }
      SecureKey.Done -> if (pin.length < 4) KeypadInvalidAction else SecureTouchUserDone
      SecureKey.Cancel -> SecureTouchUserCancelled
      SecureKey.Accessibility -> KeypadAccessibilityPressed
      else -> KeypadDigitPressed.also { pin.append(if (key == SecureKey.Zero) 0 else key.ordinal + 1) }
    }
    forwarding.forwardFromReader(event)
    if (event == SecureTouchUserDone || event == SecureTouchUserCancelled || event == KeypadAccessibilityPressed) {
      disable()
    }
  }

  /** The reader cannot go on, for example because the card was pulled. */
  fun fail() {
    forwarding.forwardFromReader(SecureTouchFailure)
    disable()
  }

  fun attach() {
    if (attached) return
    attached = true
    hub.addCardReader(this)
  }

  /** Unplugged, the reader reports nothing more, not even the card in it. */
  fun detach() {
    if (!attached) return
    attached = false
    cardInserted = false
    hub.removeCardReader(this)
  }

  fun insertCard() {
    if (!attached || cardInserted) return
    cardInserted = true
    emvDipScreenHandler.onCardInserted(CardReaderInfo(id))
  }

  fun removeCard() {
    if (!cardInserted) return
    cardInserted = false
    emvDipScreenHandler.onCardRemoved(CardReaderInfo(id))
  }

  private fun onApplicationEvent(event: SecureTouchApplicationEvent) {
    when (event) {
      is SecureTouchKeypadActive -> keys = event.keyCoordinates
      is MotionTouchEventDevOnly -> touch(event.point.x, event.point.y)
      EnableSecureTouch -> enable()
    }
  }

  private fun enable() {
    pin.setLength(0)
    secureTouchEnabled = true
    forwarding.forwardFromReader(SecureTouchEnabled)
  }

  private fun disable() {
    secureTouchEnabled = false
    forwarding.forwardFromReader(SecureTouchDisabled)
  }
}
