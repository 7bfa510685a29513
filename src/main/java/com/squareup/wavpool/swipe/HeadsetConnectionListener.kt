/*
 * Turns each headset-plug broadcast into a connection state on an Observable; each subscriber gets
 * its own receiver, which is unregistered when that subscription is disposed.
 */
package com.squareup.wavpool.swipe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.reactivex.Observable

/** Whether a headset is plugged into the audio jack, from Android's headset-plug broadcasts. */
class HeadsetConnectionListener(private val context: Context) {
  data class HeadsetConnectionState(val connected: Boolean)

  fun onHeadsetStateChanged(): Observable<HeadsetConnectionState> = Observable.create { emitter ->
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        // The broadcast's state extra is 1 when a headset is plugged in; a missing extra reads as
        // 0, so it counts as disconnected.
        emitter.onNext(HeadsetConnectionState(intent.getIntExtra("state", 0) == 1))
      }
    }
    context.registerReceiver(receiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    emitter.setCancellable { context.unregisterReceiver(receiver) }
  }
}
