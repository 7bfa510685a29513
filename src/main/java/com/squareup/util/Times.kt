package com.squareup.util

import java.util.Calendar
import java.util.Date

object Times {
  /** Midnight of this day; [month] counts from 0, as Calendar's does. */
  @JvmStatic
  fun asDate(year: Int, month: Int, day: Int): Date = Calendar.getInstance().run {
    clear()
    set(year, month, day)
    time
  }
}
