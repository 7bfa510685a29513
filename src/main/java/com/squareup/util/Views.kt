package com.squareup.util

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/** View helpers, for callers that name the class. */
object Views {
  @JvmStatic
  fun onDetach(view: View, block: () -> Unit) = com.squareup.util.onDetach(view, block)

  @JvmStatic
  fun setVisibleOrGone(view: View, visible: Boolean) = com.squareup.util.setVisibleOrGone(view, visible)
}

/** Runs [block] once, when [view] is next detached from its window. */
fun onDetach(view: View, block: () -> Unit) {
  view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
      v.removeOnAttachStateChangeListener(this)
      block()
    }
  })
}

fun setVisibleOrGone(view: View, visible: Boolean) {
  view.visibility = if (visible) View.VISIBLE else View.GONE
}

fun setVisibleOrInvisible(view: View, visible: Boolean) {
  view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/** The view with this id in [view]; it must be there. */
fun <T : View> findById(view: View, @IdRes id: Int): T =
  checkNotNull(view.findViewById<T>(id)) { "No view with id ${view.resources.getResourceName(id)}" }

fun inflate(context: Context, @LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, null)

/** Where [view] is on the screen. */
fun getLocationOfViewOnScreen(view: View): Rect {
  val location = IntArray(2)
  view.getLocationOnScreen(location)
  return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
}
