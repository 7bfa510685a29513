/*
 * Records touches as strokes of points and draws them. Each time a finger lifts, it encodes every
 * stroke so far as JSON and passes it to onSignature. The layout runner calls clear() to blank the
 * box when the workflow holds no signature.
 */
package com.squareup.checkoutflow.core.signature.impl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.squareup.signature.SignatureAsJson
import kotlin.math.roundToInt

/** The box the buyer signs in: it draws the strokes, and reports all of them after each one. */
class SignaturePadView(
  context: Context,
  attrs: AttributeSet?
) : View(context, attrs) {
  /**
   * While this is null, strokes are still drawn but never reported.
   */
  var onSignature: ((SignatureAsJson) -> Unit)? = null
  private val strokes = mutableListOf<MutableList<PointF>>()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    style = Paint.Style.STROKE
    strokeWidth = 6f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  fun clear() {
    // Returns early when there is nothing to drop, avoiding a redraw on every rendering that calls
    // it.
    if (strokes.isEmpty()) return
    strokes.clear()
    invalidate()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val point = PointF(event.x, event.y)
    when (event.actionMasked) {
      // A down starts a new stroke; moves and the up are added to the latest one.
      MotionEvent.ACTION_DOWN -> strokes += mutableListOf(point)
      MotionEvent.ACTION_MOVE -> strokes.last() += point
      MotionEvent.ACTION_UP -> {
        strokes.last() += point
        // The callback gets all strokes, not only the one just finished.
        onSignature?.invoke(SignatureAsJson(json()))
      }
      else -> return false
    }
    invalidate()
    return true
  }

  override fun onDraw(canvas: Canvas) {
    for (stroke in strokes) {
      val path = Path().apply {
        // Each stroke's path starts at its first point, then draws a line through every point.
        moveTo(stroke[0].x, stroke[0].y)
        for (point in stroke) lineTo(point.x, point.y)
      }
      canvas.drawPath(path, paint)
    }
  }

  /**
   * Points are rounded to whole pixels. Points (10.4, 20.6) and (11.5, 21.0) in one stroke give
   * [[[10,21],[12,21]]].
   */
  private fun json() = strokes.joinToString(",", "[", "]") { stroke ->
    stroke.joinToString(",", "[", "]") { "[${it.x.roundToInt()},${it.y.roundToInt()}]" }
  }
}
