// Stand-in for workflow1's workflow-rx2, which no registry serves: an RxJava Single as a workflow1
// worker, through kotlinx-coroutines-rx2.
package com.squareup.workflow1.rx2

import com.squareup.workflow1.Worker
import io.reactivex.Single
import kotlinx.coroutines.rx2.await

/** Subscribes to this single while the worker runs and emits its value. */
inline fun <reified T : Any> Single<out T>.asWorker(): Worker<T> = Worker.from { await() }
