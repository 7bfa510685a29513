// Stand-in for the host app's tutorials, which are not in this project: it keeps what the payment
// UI posts to them, in order.
package host

import com.squareup.tutorialv2.TutorialCore

class TutorialLog : TutorialCore {
  val posted = mutableListOf<String>()

  override fun post(name: String) {
    posted += name
  }
}
