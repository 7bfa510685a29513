/*
 * Holds encoded image bytes and shows them as a bitmap decoded with BitmapFactory. Assigning bytes
 * decodes them at once if the view is laid out with no layout pending; otherwise a self-removing
 * listener waits for the next layout pass. Assigning null clears the bitmap, and setImageResource
 * clears the stored bytes first.
 */
package com.squareup.externalpayments.paywithsquarecash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import okio.ByteString

/**
 * ImageView that accepts only [ByteString] of binary data of QR image that should be displayed
 */
class QrImageView(
  context: Context,
  attrs: AttributeSet?
) : AppCompatImageView(context, attrs) {
  var imageByteString: ByteString? = null
    set(value) {
      when (value) {
        null -> setImageBitmap(null)
        // Bytes equal in content to the current ones are ignored, so the same image is not decoded
        // again.
        field -> Unit
        else -> {
          if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            setImageBitmap(createQrBitmapFromByteString(value))
          } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
              override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
              ) {
                // One-shot listener: it removes itself so later layouts don't decode again. Bytes
                // replaced or cleared since then are not drawn.
                v.removeOnLayoutChangeListener(this)
                if (imageByteString == value) setImageBitmap(createQrBitmapFromByteString(value))
              }
            })
          }
        }
      }
      // Stored after the when, so the equality check above compares against the old bytes and the
      // deferred listener sees the new ones.
      field = value
    }

  override fun setImageResource(resId: Int) {
    imageByteString = null
    super.setImageResource(resId)
  }

  private fun createQrBitmapFromByteString(byteString: ByteString): Bitmap {
    val bytes = byteString.toByteArray()
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
  }
}
