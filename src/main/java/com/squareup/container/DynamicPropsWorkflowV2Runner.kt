package com.squareup.container

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.workflow.Workflow
import com.squareup.workflow.WorkflowViewFactory
import com.squareup.workflow.launchWorkflowIn
import com.squareup.workflow.legacy.Screen
import flow.History
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mortar.MortarScope
import mortar.Scoped

/**
 * Runs a workflow 0.x [workflow] as a mortar service, registered under [serviceName], while its
 * scope lives. Its renderings go out as [WorkflowTreeKey]s in that scope ([onUpdateScreens]) and its
 * outputs as [onResult]. [props] may change while it runs.
 */
abstract class DynamicPropsWorkflowV2Runner<P : Any, O : Any>(
  private val serviceName: String,
  @Suppress("unused") private val nextHistory: Observable<History>,
  private val viewFactory: WorkflowViewFactory
) : Scoped {
  abstract val workflow: Workflow<P, O, Map<PosLayering, Screen<*, *>>>

  private val propsFlow = MutableStateFlow<P?>(null)
  private val screens = BehaviorRelay.create<WorkflowTreeKey>()
  private val results = PublishRelay.create<O>()
  private var scopeKey: ContainerTreeKey? = null
  private var running: CoroutineScope? = null

  var props: P
    get() = checkNotNull(propsFlow.value)
    set(value) {
      propsFlow.value = value
    }

  fun registerServices(scopeBuilder: MortarScope.Builder) {
    scopeBuilder.withService(serviceName, this)
  }

  override fun onEnterScope(newScope: MortarScope) {
    scopeKey = newScope.getService(ContainerTreeKey.SERVICE_NAME)
  }

  override fun onExitScope() {
    running?.cancel()
    running = null
  }

  fun onUpdateScreens(): Observable<WorkflowTreeKey> = screens

  fun onResult(): Observable<O> = results

  /** Starts the workflow with the props set, unless it runs already. */
  fun ensureWorkflow() {
    if (running != null) return
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    running = scope
    launchWorkflowIn(scope, workflow, propsFlow.filterNotNull()) { session ->
      session.renderingsAndSnapshots
          .onEach { screens.accept(WorkflowTreeKey(scopeKey, it.rendering, viewFactory)) }
          .launchIn(this)
      session.outputs
          .onEach { results.accept(it) }
          .launchIn(this)
    }
  }
}
