package com.squareup.settings.server

/** The feature flags the server sets for this account. */
interface Features {
  fun isEnabled(feature: Feature): Boolean

  enum class Feature {
    DISCOUNT_APPLY_MULTIPLE_COUPONS,
    HARDWARE_SECURE_TOUCH_ACCESSIBILITY_MODE,
    HARDWARE_SECURE_TOUCH_HIGH_CONTRAST_MODE,
    CRM_GRANULAR_PERMISSIONS_V1
  }
}
