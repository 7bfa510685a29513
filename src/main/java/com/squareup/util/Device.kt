package com.squareup.util

/** The device the payment UI runs on. */
interface Device {
  val isTabletAtLeast10Inches: Boolean
}
