package com.squareup

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main thread run, with its clock, until the screens have settled. */
fun idle() {
  repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}

/** Touches the middle of [view], scrolled onto the screen, as a finger on the activity's screen does. */
fun Activity.tap(view: View) {
  generateSequence(view.parent) { it.parent }.filterIsInstance<ScrollView>().firstOrNull()?.let { scrollView ->
    val rect = Rect()
    scrollView.offsetDescendantRectToMyCoords(view, rect)
    scrollView.scrollTo(0, rect.top)
    idle()
  }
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

/** The first shown view, depth first, that [matches]. */
fun Activity.find(matches: (View) -> Boolean): View {
  fun search(view: View): View? = when {
    view.isShown && matches(view) -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { search(view.getChildAt(it)) }.firstOrNull()
    else -> null
  }
  return checkNotNull(search(window.decorView)) { "No such view" }
}

/** The shown text view whose text starts with [text]. */
fun Activity.text(text: String): TextView = find { it is TextView && it.text.toString().startsWith(text) } as TextView

/** The text field under the title [title]. */
fun Activity.field(title: String): EditText {
  val label = find { it is TextView && it !is EditText && it.text.toString() == title }
  val parent = label.parent as ViewGroup
  return (parent.indexOfChild(label) + 1 until parent.childCount).map(parent::getChildAt).first { it is EditText } as EditText
}
