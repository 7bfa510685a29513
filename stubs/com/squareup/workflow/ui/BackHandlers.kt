// Stand-in for the workflow library's setBackHandler, which no served version has; it hands on to
// workflow 0.28's backPressedHandler.
package com.squareup.workflow.ui

import android.view.View

fun View.setBackHandler(handler: () -> Unit) {
  backPressedHandler = handler
}
