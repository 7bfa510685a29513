package com.squareup.loyalty

import androidx.annotation.StringRes
import com.squareup.util.Res

/** Writes a number of points with the program's word for them into a pattern's `{points}`. */
class PointsTermsFormatter(
  private val res: Res,
  private val loyaltySettings: LoyaltySettings
) {
  fun points(
    points: Int,
    @StringRes pattern: Int
  ): String {
    val term = if (points == 1) loyaltySettings.pointsTermSingular else loyaltySettings.pointsTermPlural
    return res.phrase(pattern).put("points", "$points $term").format().toString()
  }
}
