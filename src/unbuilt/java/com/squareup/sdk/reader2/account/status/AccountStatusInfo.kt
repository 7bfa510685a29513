/*
 * Bundles an encryption key, expiration time, raw certificate and feature flags.
 */
package com.squareup.sdk.reader2.account.status

data class AccountStatusInfo(
  val encryptionKey: String,
  val expirationMillis: Long,
  val rawCertificate: String,
  val featureFlags: FlagsAndPermissionsStatusInfo
)
