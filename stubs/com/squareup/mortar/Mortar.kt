// Stand-in for the mortar helpers that no registry serves: RxJava lifetimes bound to a MortarScope.
package com.squareup.mortar

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.CompletableSubject
import mortar.MortarScope
import mortar.Scoped

/** Completes when this scope is destroyed, at once if it already is. */
fun MortarScope.completeOnExit(): Completable {
  val exit = CompletableSubject.create()
  if (isDestroyed) {
    exit.onComplete()
  } else {
    register(object : Scoped {
      override fun onEnterScope(scope: MortarScope) = Unit
      override fun onExitScope() = exit.onComplete()
    })
  }
  return exit
}

/** Disposes of this subscription when [scope] is destroyed. */
fun Disposable.disposeOnExit(scope: MortarScope) {
  scope.completeOnExit().subscribe { dispose() }
}

/** Subscribes [onNext] to this observable until [scope] is destroyed. */
fun <T : Any> Observable<T>.subscribeWith(scope: MortarScope, onNext: (T) -> Unit) {
  subscribe(onNext).disposeOnExit(scope)
}

/** The same helpers, for callers that name a class. */
object MortarScopes {
  @JvmStatic
  fun completeOnExit(scope: MortarScope): Completable = scope.completeOnExit()

  /** Registers [scoped] in [scope], unless the scope is destroyed already. */
  @JvmStatic
  fun maybeRegister(scope: MortarScope, scoped: Scoped) {
    if (!scope.isDestroyed) scope.register(scoped)
  }
}
