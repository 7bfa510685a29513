package com.squareup.container

import flow.Direction
import flow.History

/**
 * A history change worked out from the history that is current when Flow gets to it. The
 * container applies the [Command] that [calc] returns.
 */
class CalculatedKey(
  private val name: String,
  private val calc: (History) -> Command
) {
  fun calculate(history: History): Command = calc(history)

  override fun toString(): String = name
}

/** A history to go to, and the direction to it. */
class Command private constructor(
  val history: History,
  val direction: Direction
) {
  companion object {
    fun setHistory(history: History, direction: Direction) = Command(history, direction)

    /** Goes back to [key] if [history] has it, or else pushes it. */
    fun set(history: History, key: Any): Command {
      val builder = history.buildUpon()
      if (history.none { it == key }) {
        return Command(builder.push(key).build(), Direction.FORWARD)
      }
      while (builder.peek() != key) builder.pop()
      return Command(builder.build(), Direction.BACKWARD)
    }
  }
}
