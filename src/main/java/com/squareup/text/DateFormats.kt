package com.squareup.text

import javax.inject.Qualifier

/** A date format with the year, such as "May 17, 1990". */
@Qualifier
annotation class LongForm

/** A date format without the year, such as "May 17". */
@Qualifier
annotation class LongFormNoYear
