/*
 * Acts as Flow's dispatcher and as the PosContainer that runners push to. Each traversal first
 * turns a CalculatedKey into a real history. It then brings the mortar scopes in line with the
 * parent chains of the keys in the history, shows the screens of a WorkflowTreeKey on top, and
 * publishes the history. A BootstrapTreeKey is registered on its parent's scope only after the
 * traversal completes. attach must come before any traversal that updates scopes or shows screens,
 * because it supplies the root scope and the layer views.
 */
package com.squareup.ui.main

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.container.BootstrapTreeKey
import com.squareup.container.CalculatedKey
import com.squareup.container.Command
import com.squareup.container.ContainerTreeKey
import com.squareup.container.PosLayering
import com.squareup.container.WorkflowTreeKey
import com.squareup.workflow.ui.ViewEnvironment
import com.squareup.workflow.ui.WorkflowViewStub
import flow.Direction
import flow.Dispatcher
import flow.Flow
import flow.History
import flow.Traversal
import flow.TraversalCallback
import io.reactivex.Observable
import mortar.MortarScope

/**
 * The payment UI's container. It applies Flow's history changes: it keeps a mortar scope for each
 * parent of the keys in the history, starts the runner of a bootstrap key, and shows the layers of
 * the screens on top, built by their runner's view factory.
 */
class RealPosContainer(private val activity: Activity) : PosContainer, Dispatcher {
  private val flow by lazy { Flow.get(activity) }
  /**
   * Replays the latest history to each new subscriber.
   */
  private val histories = BehaviorRelay.create<History>()
  /**
   * Maps keys to their scopes in the order they were built, so a parent's scope exists before its
   * children look it up.
   */
  private val scopes = LinkedHashMap<ContainerTreeKey, MortarScope>()
  private lateinit var rootScope: MortarScope
  private lateinit var layers: Map<PosLayering, WorkflowViewStub>

  /** Takes the activity's root scope, and the view in which it shows the layers. */
  fun attach(rootScope: MortarScope, view: FrameLayout) {
    this.rootScope = rootScope
    // One stub per layer, added in enum order, so later layers draw over earlier ones.
    layers = PosLayering.values().associateWith { WorkflowViewStub(view.context).also(view::addView) }
  }

  override fun nextHistory(): Observable<History> = histories

  override fun pushStack(screens: WorkflowTreeKey) {
    // Done through a CalculatedKey, so the new history is computed from the history current when
    // it is dispatched.
    flow.set(CalculatedKey("pushStack") { history ->
      val builder = History.emptyBuilder()
      for (key in history) {
        // Drops every key that shares the pushed key's parent, so a runner's new screens replace
        // its earlier ones while keys of other scopes stay.
        if ((key as ContainerTreeKey).parentKey != screens.parentKey) builder.push(key)
      }
      Command.setHistory(builder.push(screens).build(), Direction.REPLACE)
    })
  }

  override fun goBackPast(scopeClass: Class<*>) {
    flow.set(CalculatedKey("goBackPast") { history ->
      val builder = history.buildUpon()
      // Pops keys from the top while they are in the scope; the first key outside it stops the
      // loop.
      while ((builder.peek() as ContainerTreeKey).isInScopeOf(scopeClass)) builder.pop()
      Command.setHistory(builder.build(), Direction.BACKWARD)
    })
  }

  override fun dispatch(traversal: Traversal, callback: TraversalCallback) {
    val history = traversal.destination
    val top = history.top<Any>()
    // A calculated key is never shown. The traversal is completed first, then the history it
    // computes from the previous one is set, which starts a new traversal.
    if (top is CalculatedKey) {
      callback.onTraversalCompleted()
      // checkNotNull throws if the traversal has no origin history to calculate from.
      val command = top.calculate(checkNotNull(traversal.origin))
      flow.setHistory(command.history, command.direction)
      return
    }
    updateScopes(history)
    when (top) {
      is WorkflowTreeKey -> show(top)
      // A bootstrap key leaves the screens below it until its runner pushes its own.
      !is BootstrapTreeKey -> show(null)
    }
    histories.accept(history)
    callback.onTraversalCompleted()
    // Registered only after the traversal is completed, so a push made while the runner starts
    // begins a traversal of its own. Scopes were updated above, so the parent's scope exists.
    if (top is BootstrapTreeKey) top.doRegister(scopes.getValue(top.parentKey))
  }

  private fun updateScopes(history: History) {
    // Collects every ancestor of every key, outermost first. For a key whose parents are C, then
    // B, then A, the set gets A, B, C in that order, so parents come before children.
    val needed = LinkedHashSet<ContainerTreeKey>()
    for (key in history) {
      needed += generateSequence((key as ContainerTreeKey).parentKey) { it.parentKey }.toList().asReversed()
    }
    for (key in scopes.keys - needed) {
      // Scopes whose keys left the history are removed. A scope already destroyed, for example
      // along with its parent, is not destroyed again.
      scopes.remove(key)?.takeUnless { it.isDestroyed }?.destroy()
    }
    for (key in needed) {
      if (key !in scopes) {
        // A key with no parent builds under the activity's root scope. Otherwise its parent's
        // scope is used, built earlier in this loop or in an earlier dispatch.
        val parentScope = key.parentKey?.let(scopes::getValue) ?: rootScope
        scopes[key] = key.buildScope(parentScope)
            .withService(ContainerTreeKey.SERVICE_NAME, key)
            .build(key.toString())
      }
    }
  }

  private fun show(screens: WorkflowTreeKey?) {
    for ((layer, stub) in layers) {
      // A layer with no screen in the key is hidden, and so is every layer when there is no key.
      val screen = screens?.screens?.get(layer)
      if (screen == null) {
        stub.actual.visibility = View.GONE
      } else {
        // Each screen is built with the view factory of its own runner.
        stub.update(screen.data, ViewEnvironment(screens.viewFactory.viewRegistry)).visibility = View.VISIBLE
      }
    }
  }
}
