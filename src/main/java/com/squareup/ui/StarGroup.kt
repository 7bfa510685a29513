/*
 * Draws PIN progress as a row of circles centred in the view: filled for digits entered, outlined
 * for those still expected. Setting either count redraws it.
 */
package com.squareup.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A row of stars, one for each PIN digit entered: [starCount] filled out of [expectedStarCount]. */
class StarGroup @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : View(context, attrs) {
  var starCount: Int = 0
    set(value) {
      field = value
      invalidate()
    }

  var expectedStarCount: Int = 0
    set(value) {
      field = value
      invalidate()
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  override fun onDraw(canvas: Canvas) {
    val stars = maxOf(starCount, expectedStarCount)
    if (stars == 0) return
    // Each circle takes three radii of width. For example, at 300×40 with four circles: the radius
    // is min(20, 25) = 20, the row is 240 wide, the first centre is at 30 + 30 = 60, and the next
    // are at 120, 180 and 240.
    val radius = minOf(height / 2f, width / (stars * 3f))
    val startX = (width - radius * 3 * stars) / 2 + radius * 1.5f
    paint.color = currentTextColor()
    for (star in 0 until stars) {
      paint.style = if (star < starCount) Paint.Style.FILL else Paint.Style.STROKE
      canvas.drawCircle(startX + star * radius * 3, height / 2f, radius, paint)
    }
  }

  private fun currentTextColor(): Int {
    val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
    // Falls back to black when the theme gives no primary text colour, and the attributes are
    // recycled after the read.
    return attributes.getColor(0, 0xFF000000.toInt()).also { attributes.recycle() }
  }
}
