/*
 * Checks when QrImageView decodes the PNG bytes set on it into a bitmap drawable. A blank 8 by 8
 * bitmap is encoded as PNG and set before and after layout. The drawable's bitmap is compared by
 * identity, which shows whether equal bytes cause a fresh decode. Null bytes and an image resource
 * are checked too.
 */
package com.squareup.externalpayments.paywithsquarecash

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.squareup.sdk.reader.api.R
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class QrImageViewTest {
  private val view = QrImageView(RuntimeEnvironment.getApplication(), null)

  @Test fun qrBytes_showOnceLaidOut_sameBytesAreKept_nullAndAResourceReset() {
    val png = ByteArrayOutputStream()
        .also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        .toByteArray()
    view.imageByteString = png.toByteString()
    // Before layout, setting bytes shows no bitmap.
    assertNull(bitmap())
    layOut()
    val shown = bitmap()
    assertNotNull(shown)
    view.imageByteString = png.copyOf().toByteString()
    // An equal copy of the bytes keeps the very same bitmap object, so equal content is not
    // decoded again.
    assertSame(shown, bitmap())

    view.imageByteString = null
    // Setting null clears the bitmap, after which the same bytes are shown again.
    assertNull(bitmap())
    layOut()
    view.imageByteString = png.toByteString()
    assertNotNull(bitmap())

    // A resource replaces the drawable; the earlier bytes then decode anew.
    view.setImageResource(R.drawable.secure_touch_accessibility)
    layOut()
    view.imageByteString = png.toByteString()
    assertNotNull(bitmap())
  }

  private fun bitmap() = (view.drawable as? BitmapDrawable)?.bitmap

  private fun layOut() {
    view.measure(0, 0)
    view.layout(0, 0, 80, 80)
  }
}
