package com.squareup.securetouchkeypad

private const val MAX_DISPLAYABLE_STARS: Int = 12
