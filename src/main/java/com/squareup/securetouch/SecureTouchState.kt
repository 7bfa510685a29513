/*
 * Pairs the required body state with an optional additional state, which defaults to null.
 */
package com.squareup.securetouch

data class SecureTouchState(
  val bodyState: BodyState,
  val additionalState: AdditionalState? = null
)
