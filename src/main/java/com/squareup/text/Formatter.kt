package com.squareup.text

/** Turns a value into text for the screen. */
interface Formatter<T> {
  fun format(value: T): CharSequence
}
