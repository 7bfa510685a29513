package com.squareup.statusbar.event

import android.app.Activity
import android.view.WindowManager
import io.reactivex.Completable

/** Hides and shows the container activity's status bar. */
class StatusBarEventManager(private val activity: Activity) {
  /** Hides the status bar until [until] completes. */
  fun enterFullscreenMode(until: Completable) {
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    until.subscribe { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN) }
  }
}
