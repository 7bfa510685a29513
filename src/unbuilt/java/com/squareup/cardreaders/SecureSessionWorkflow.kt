/*
 * Maps a reader's secure-session result to a NotReady.Denied readiness, carrying over its
 * converted UX hint and its localized title and description.
 */
package com.squareup.cardreaders

import com.squareup.cardreader.ReaderMessage.ReaderOutput.SecureSessionFeatureOutput.OnSecureSessionResult
import com.squareup.cardreader.asSecureSessionUxHint
import com.squareup.cardreaders.SecureSessionReadiness.NotReady

internal fun OnSecureSessionResult.asPublicResult() : SecureSessionReadiness {
  return NotReady.Denied(this.uxHint.asSecureSessionUxHint(), this.localizedTitle, this.localizedDescription)
}
