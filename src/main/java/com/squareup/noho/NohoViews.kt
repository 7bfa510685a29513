package com.squareup.noho

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.TextView

class NohoButton(
  context: Context,
  attrs: AttributeSet?
) : Button(context, attrs)

class NohoLabel(
  context: Context,
  attrs: AttributeSet?
) : TextView(context, attrs)

/** The mark a checkable row shows when checked. */
enum class CheckType { CHECK }

/** A row with a [label] and a check mark. */
class NohoCheckableRow(context: Context) : CheckedTextView(context) {
  var type: CheckType = CheckType.CHECK
    set(value) {
      field = value
      val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listChoiceIndicatorMultiple))
      checkMarkDrawable = attributes.getDrawable(0)
      attributes.recycle()
    }

  var label: CharSequence?
    get() = text
    set(value) {
      text = value
    }

  init {
    minHeight = (48 * resources.displayMetrics.density).toInt()
    textSize = 18f
  }
}

/** Keeps the label to one line, cut at [truncateAt]. */
fun NohoCheckableRow.singleLineLabel(truncateAt: TextUtils.TruncateAt) {
  isSingleLine = true
  ellipsize = truncateAt
}
