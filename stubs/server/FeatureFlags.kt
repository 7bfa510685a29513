// Stand-in for the server's feature flags, which this project cannot reach: the flags of the
// signed-in account, all off until set.
package server

import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature

class FeatureFlags : Features {
  private val enabled = mutableSetOf<Feature>()

  override fun isEnabled(feature: Feature): Boolean = feature in enabled

  fun set(feature: Feature, on: Boolean) {
    if (on) enabled += feature else enabled -= feature
  }
}
