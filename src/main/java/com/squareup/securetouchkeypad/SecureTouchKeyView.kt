package com.squareup.securetouchkeypad

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.sdk.reader.api.R
import com.squareup.util.Views

/**
 * Displays a single key on a numeric keypad as well as any subtext. Text is centered within the bounds of
 * this View. No actual touch handling.
 */
internal class SecureTouchKeyView constructor(
  context: Context,
  attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

  init {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER

    // Inflating attaches the layout's children to this view, so the findViewById lookups below
    // depend on running after it.
    inflate(context, R.layout.secure_touch_key_view, this)

    val digitText: TextView = findViewById(R.id.digit)
    val subtext: TextView = findViewById(R.id.subtext)

    context.theme.obtainStyledAttributes(attrs, R.styleable.SecureTouchKeyView, 0, 0).run {
      try {
        digitText.text = getText(R.styleable.SecureTouchKeyView_digitText)

        // A 0f default marks the attribute as absent, so the layout's own text size is kept unless
        // a positive size is given; getDimension already returns pixels.
        getDimension(R.styleable.SecureTouchKeyView_digitTextSize, 0f).let { textSize ->
          if (textSize > 0f) digitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        val subtextText = getText(R.styleable.SecureTouchKeyView_subText)
        subtext.text = subtextText
        // GONE rather than invisible, so a key without subtext reserves no space for it.
        Views.setVisibleOrGone(subtext, subtextText != null)

      } finally {
        // In finally so the TypedArray is recycled even if a getter throws.
        recycle()
      }
    }
  }
}
