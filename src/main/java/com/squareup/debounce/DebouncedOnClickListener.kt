package com.squareup.debounce

import android.view.View

/** Takes one click and ignores any other until the click has been handled, as a double tap brings. */
abstract class DebouncedOnClickListener : View.OnClickListener {
  final override fun onClick(view: View) {
    if (!enabled) return
    enabled = false
    view.post { enabled = true }
    doClick(view)
  }

  abstract fun doClick(view: View)

  private companion object {
    var enabled = true
  }
}

fun View.onClickDebounced(onClick: () -> Unit) {
  setOnClickListener(object : DebouncedOnClickListener() {
    override fun doClick(view: View) = onClick()
  })
}
