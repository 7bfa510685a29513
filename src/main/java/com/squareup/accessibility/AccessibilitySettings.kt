/*
 * Reads and writes Android's secure-settings list of enabled accessibility services to tell and
 * set whether TalkBack is on. The list is one colon-separated string. enabledServices parses it,
 * and the property, the observable and setTalkBackEnabled all go through that parse.
 */
package com.squareup.accessibility

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.reactivex.Completable
import io.reactivex.Observable

/** TalkBack, as Android's secure settings have it. */
class AccessibilitySettings(private val context: Context) {
  /**
   * A missing or empty setting parses to an empty list, so it reads as off.
   */
  val isTalkBackEnabled: Boolean
    get() = TALKBACK in enabledServices()

  /** Whether TalkBack is on, now and after each change. */
  val talkBackState: Observable<Boolean> = Observable.create<Boolean> { emitter ->
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
      // Any change to the list re-reads the whole state. distinctUntilChanged then drops changes
      // to other services that leave TalkBack as it was.
      override fun onChange(selfChange: Boolean) = emitter.onNext(isTalkBackEnabled)
    }
    context.contentResolver.registerContentObserver(
        Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false, observer
    )
    emitter.setCancellable { context.contentResolver.unregisterContentObserver(observer) }
    // Emits the current state at subscription, so subscribers don't wait for a change.
    emitter.onNext(isTalkBackEnabled)
  }.distinctUntilChanged()

  fun setTalkBackEnabled(enabled: Boolean): Completable = Completable.fromAction {
    // Removes TalkBack's first entry and appends it only when enabling. For example, "a:TALKBACK"
    // with false becomes "a", and with true it becomes "a:TALKBACK" again.
    val services = enabledServices() - TALKBACK + (if (enabled) listOf(TALKBACK) else emptyList())
    val resolver = context.contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services.joinToString(":"))
    // The master switch follows the list: 0 when no service is left, otherwise 1.
    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (services.isEmpty()) 0 else 1)
  }

  /**
   * A null setting and empty segments, as in "a::b", yield no entries.
   */
  private fun enabledServices(): List<String> =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?.split(':')
        ?.filter { it.isNotEmpty() }
        .orEmpty()

  private companion object {
    const val TALKBACK = "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"
  }
}
