// Stand-in for the device that the host app runs on (a phone or a tablet): it reads its size from
// the screen's configuration.
package host

import android.content.Context
import com.squareup.util.Device

class HostDevice(private val context: Context) : Device {
  /** A tablet of 10 inches or more is at least 720dp wide in either direction. */
  override val isTabletAtLeast10Inches: Boolean
    get() = context.resources.configuration.smallestScreenWidthDp >= 720
}
