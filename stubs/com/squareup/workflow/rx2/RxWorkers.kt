// Stand-in for workflow-rx2, which no registry serves: RxJava sources as workflow 0.x workers,
// through kotlinx-coroutines-rx2.
package com.squareup.workflow.rx2

import com.squareup.workflow.Worker
import com.squareup.workflow.asWorker
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.await

/** Emits each item of this observable; buffered, so none is lost while the workflow is busy. */
inline fun <reified T : Any> Observable<out T>.asWorker(): Worker<T> =
  toFlowable(BackpressureStrategy.BUFFER).asFlow().asWorker()

/** Runs this completable while the worker runs; it emits nothing. */
fun Completable.asWorker(): Worker<Nothing> = Worker.createSideEffect { await() }

/** Emits the item of this single. */
inline fun <reified T : Any> Single<out T>.asWorker(): Worker<T> = Worker.from { await() }
