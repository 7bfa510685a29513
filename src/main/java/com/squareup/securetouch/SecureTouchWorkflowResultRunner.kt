package com.squareup.securetouch

import com.squareup.securetouch.RealSecureTouchWorkflowRunner.SecureTouchWorkflowScope
import com.squareup.ui.main.PosContainer
import javax.inject.Inject
import timber.log.Timber

/** Acts on what the secure-touch workflow reports. */
interface SecureTouchWorkflowResultRunner {
  fun onResult(result: SecureTouchResult)
}

/**
 * Hands the keypad's geometry and its development touches to the reader, asks the reader for
 * secure touch again when the keypad comes back, logs key presses, and on the end of PIN entry
 * leaves the workflow's scope and passes the result on.
 */
class RealSecureTouchWorkflowResultRunner @Inject constructor(
  private val feature: SecureTouchFeature,
  private val container: PosContainer,
  private val resultRelay: SecureTouchWorkflowResultRelay
) : SecureTouchWorkflowResultRunner {
  override fun onResult(result: SecureTouchResult) {
    when (result) {
      is MadeKeypadActive -> feature.onSecureTouchApplicationEvent(result.keypadActive)
      is MotionTouchEventDevOnly -> feature.onSecureTouchApplicationEvent(result)
      is CancelEnableAccessibleKeypadDialog -> feature.onSecureTouchApplicationEvent(EnableSecureTouch)
      is LogKeyPress -> Timber.d("Secure touch key press: %s", result.event)
      is FinishedSecureTouchResult -> {
        container.goBackPast(SecureTouchWorkflowScope::class.java)
        resultRelay.accept(result)
      }
    }
  }
}
