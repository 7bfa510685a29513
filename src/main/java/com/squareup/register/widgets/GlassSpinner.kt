package com.squareup.register.widgets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Whether the glass spinner shows, and after what delay. */
data class GlassSpinnerState(
  val showSpinner: Boolean,
  val delayMillis: Long
) {
  object Factory {
    private const val DEBOUNCE_MILLIS = 300L

    /** Shows the spinner only if it is still wanted after a short delay, so quick waits don't flash it. */
    fun showDebouncedSpinner(show: Boolean) = GlassSpinnerState(show, DEBOUNCE_MILLIS)
  }
}

/** A spinner on a pane of glass over the activity's content, which takes every touch. */
class GlassSpinner {
  private val handler = Handler(Looper.getMainLooper())
  private var glass: View? = null

  fun setSpinnerState(context: Context, state: GlassSpinnerState) {
    handler.removeCallbacksAndMessages(null)
    if (!state.showSpinner) {
      clearSpinnerState(context)
    } else if (glass == null) {
      handler.postDelayed({ show(context) }, state.delayMillis)
    }
  }

  fun clearSpinnerState(context: Context) {
    handler.removeCallbacksAndMessages(null)
    glass?.let { (it.parent as? ViewGroup)?.removeView(it) }
    glass = null
  }

  private fun show(context: Context) {
    val content = context.activity().findViewById<ViewGroup>(android.R.id.content)
    glass = FrameLayout(context).apply {
      isClickable = true
      addView(ProgressBar(context), FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
      ))
      content.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
  }

  private tailrec fun Context.activity(): Activity =
    this as? Activity ?: (this as ContextWrapper).baseContext.activity()
}
