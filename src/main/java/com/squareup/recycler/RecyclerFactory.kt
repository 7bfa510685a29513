package com.squareup.recycler

import kotlinx.coroutines.CoroutineDispatcher

/** The dispatchers the lists use: the main thread, and one for work off it. */
class RecyclerFactory(
  val mainDispatcher: CoroutineDispatcher,
  val backgroundDispatcher: CoroutineDispatcher
)
