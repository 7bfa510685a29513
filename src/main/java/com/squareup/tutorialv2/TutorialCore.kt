package com.squareup.tutorialv2

/** The host app's tutorials, which follow what the payment UI shows. */
interface TutorialCore {
  fun post(name: String)
}
