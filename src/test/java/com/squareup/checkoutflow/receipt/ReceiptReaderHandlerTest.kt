/*
 * Runs a simulated card reader through attach, insert, remove and detach while the receipt reader
 * handler is registered on the reader hub, then repeats the same steps after unregistering. A test
 * observer on the handler's relay counts emissions after each step, so the test pins down which
 * events emit and shows that unregistering stops them.
 */
package com.squareup.checkoutflow.receipt

import com.squareup.cardreader.CardReaderId
import com.squareup.ui.main.PosContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptReaderHandlerTest {
  @Test fun cardInRemovedAndReaderDetached_emitTheReaderId_untilUnregistered() {
    val graph = Robolectric.buildActivity(PosContainerActivity::class.java).setup().get().graph
    val hub = graph.app.cardReaderHub
    val reader = graph.app.cardReader
    val handler = graph.receiptReaderHandler
    val ids = handler.cardListenerRelay.test()
    val steps = listOf(reader::attach, reader::insertCard, reader::removeCard, reader::detach)

    handler.register(hub)
    // Each count is read right after its step runs. Attach emits nothing, then insert, remove and
    // detach each add one emission, giving 0, 1, 2, 3.
    assertEquals(listOf(0, 1, 2, 3), steps.map { it(); ids.valueCount() })
    handler.unregister(hub)
    // After unregistering, the same four steps leave the count at 3, so no step emits.
    assertEquals(listOf(3, 3, 3, 3), steps.map { it(); ids.valueCount() })
    // All three emissions carry the id of reader 1.
    ids.assertValues(CardReaderId(1), CardReaderId(1), CardReaderId(1))
  }
}
