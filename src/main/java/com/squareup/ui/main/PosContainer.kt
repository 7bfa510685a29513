package com.squareup.ui.main

import com.squareup.container.WorkflowTreeKey
import flow.History
import io.reactivex.Observable

/** The container that shows the screens runners push, in Flow's history. */
interface PosContainer {
  /** Each history the container goes to, the current one first. */
  fun nextHistory(): Observable<History>

  /** Shows a runner's screens on top, in place of its earlier ones. */
  fun pushStack(screens: WorkflowTreeKey)

  /** Goes back past the keys on top that are in a [scopeClass]. */
  fun goBackPast(scopeClass: Class<*>)
}
