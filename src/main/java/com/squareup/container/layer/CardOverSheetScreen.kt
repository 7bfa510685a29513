package com.squareup.container.layer

/** A key whose screens show as a card over the sheet layer. */
@Target(AnnotationTarget.CLASS)
annotation class CardOverSheetScreen
