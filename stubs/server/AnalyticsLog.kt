// Stand-in for the analytics sink, a server this project cannot reach: it keeps what is logged, in
// order, for whoever reads it.
package server

import com.squareup.analytics.Analytics
import com.squareup.analytics.AnalyticsEvent
import com.squareup.analytics.RegisterActionName
import com.squareup.analytics.RegisterTapName

class AnalyticsLog : Analytics {
  /** Events, actions and taps, as logged. */
  val logged = mutableListOf<Any>()

  override fun logEvent(event: AnalyticsEvent) {
    logged += event
  }

  override fun logAction(action: RegisterActionName) {
    logged += action
  }

  override fun logTap(tap: RegisterTapName) {
    logged += tap
  }
}
