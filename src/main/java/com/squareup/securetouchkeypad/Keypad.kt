package com.squareup.securetouchkeypad

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.sdk.reader.api.R
import com.squareup.securetouch.SecureKey
import com.squareup.securetouch.SecureTouchRect

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Displays the SecureTouch keys. This is also responsible for calculating the
 * coordinates of each key, offset by the keypad's position, every time [onLayout] runs.
 */
class Keypad @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  /**
   * A mapping of [SecureKey] to its key view.
   */
  private val keyViews: Map<SecureKey, View>

  /**
   * Key rectangles, updated in [onLayout] and emitted through [onLayoutChange].
   */
  private val keypadCoordinates: MutableMap<SecureKey, SecureTouchRect>

  /**
   * Emits the key rectangles every time [onLayout] runs.
   */
  private val onLayoutChange = PublishRelay.create<Map<SecureKey, SecureTouchRect>>()

  /**
   * Fires on the main thread each time [onLayout] runs, and therefore the key rectangles change.
   */
  fun onLayoutChanged(): Observable<Map<SecureKey, SecureTouchRect>> =
    onLayoutChange.observeOn(AndroidSchedulers.mainThread())

  init {
    inflate(context, R.layout.keypad_view_keys, this)
    // Key indexes count only views that are not guides or dividers, in layout order, so reordering
    // the layout's keys changes which key each view is.
    keyViews = (0 until childCount)
        .asSequence()

        // The order of the children is the order they were applied in the layout
        .map { getChildAt(it)!! }

        // Keypad views include the guides, which are not keys.
        .filterNot { it is Guideline }

        // Dividers are part of the constraintlayout
        .filterNot { it is SecureTouchDividerView }

        .mapIndexed { index, view ->
          val key = SecureKey.forKeypadIndex(index)

          // Tag each view with its key
          view.tag = key
          // The tag lets a view be matched back to its key.
          key to view
        }

        // Create a new map with ordering preserved
        .toMap()
    // A linked map keeps the key order; each rectangle is created once and then changed in place
    // on every layout.
    keypadCoordinates = keyViews.keys.associateWithTo(linkedMapOf()) {
      SecureTouchRect()
    }
  }

  override fun onLayout(
    changed: Boolean,
    keypadLeft: Int,
    keypadTop: Int,
    keypadRight: Int,
    keypadBottom: Int
  ) {
    super.onLayout(changed, keypadLeft, keypadTop, keypadRight, keypadBottom)

    keyViews.forEach { (key, view) ->
      keypadCoordinates.getValue(key).apply {
        // A child's left and top are relative to this keypad, so the keypad's own offset is added.
        // For example, keypadLeft 100 and view.left 20 give left 120.
        left = keypadLeft + view.left
        top = keypadTop + view.top
        right = keypadLeft + view.right
        bottom = keypadTop + view.bottom
      }
    }
    // The same map instance is emitted on every layout, so a subscriber holding it sees later
    // layouts' values too.
    onLayoutChange.accept(keypadCoordinates)
  }
}
