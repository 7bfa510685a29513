package com.squareup.securetouch.accessibility

import com.squareup.accessibility.AccessibilitySettings
import com.squareup.workflow.Worker
import javax.inject.Inject
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Makes workers that, when they stop, turn TalkBack on or off as it is to be after PIN entry. */
class RestoreAccessibilitySettingsLifecycleWorker @Inject constructor(
  private val accessibilitySettings: AccessibilitySettings
) {
  fun create(setTalkBackEnabledOnFinish: Boolean): Worker<Nothing> = RestoreWorker(setTalkBackEnabledOnFinish)

  private inner class RestoreWorker(private val talkBackEnabled: Boolean) : Worker<Nothing> {
    override fun run(): Flow<Nothing> = flow {
      try {
        awaitCancellation()
      } finally {
        accessibilitySettings.setTalkBackEnabled(talkBackEnabled).subscribe()
      }
    }

    // A new flag is new work, so the worker with the old flag stops and this one starts.
    override fun doesSameWorkAs(otherWorker: Worker<*>): Boolean =
      otherWorker is RestoreWorker && otherWorker.talkBackEnabled == talkBackEnabled
  }
}
