package com.squareup

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main thread run, with its clock, until the screens have settled. */
fun idle() {
  repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}

/** Touches the middle of [view], as a finger on the activity's screen does. */
fun Activity.tap(view: View) {
  val location = IntArray(2)
  view.getLocationOnScreen(location)
  val x = location[0] + view.width / 2f
  val y = location[1] + view.height / 2f
  val time = SystemClock.uptimeMillis()
  for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
    dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
  }
  idle()
}
