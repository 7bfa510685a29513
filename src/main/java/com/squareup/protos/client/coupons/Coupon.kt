package com.squareup.protos.client.coupons

/** A coupon issued to a buyer, from the coupon definition of a reward. */
data class Coupon(
  val coupon_id: String? = null,
  val coupon_definition_token: String? = null
)
