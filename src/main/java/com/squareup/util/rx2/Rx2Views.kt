package com.squareup.util.rx2

import android.view.View
import com.squareup.util.onDetach
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

object Observables {
  /** Pairs the latest items of [first] and [second], once both have one. */
  fun <A : Any, B : Any> combineLatest(first: Observable<A>, second: Observable<B>): Observable<Pair<A, B>> =
    Observable.combineLatest(first, second, { a, b -> a to b })
}

/** Subscribes with [subscribe] now, and disposes of it when this view is detached. */
fun View.disposeOnDetach(subscribe: () -> Disposable) {
  val disposable = subscribe()
  onDetach(this) { disposable.dispose() }
}

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
  add(disposable)
}
