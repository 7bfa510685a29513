package com.squareup.container

import io.reactivex.Observable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import shadow.com.squareup.workflow.Workflow
import shadow.com.squareup.workflow.WorkflowViewFactory
import shadow.com.squareup.workflow.legacy.Screen
import shadow.com.squareup.workflow.pos.asWorkflow1
import shadow.flow.History

/** Does what [BaseComponentWorkflow1Runner] does, for workflows that still have to be adapted via [asWorkflow1]. */
abstract class BaseComponentWorkflowV2Runner<C : Any, I, O>(
  serviceName: String,
  nextHistory: Observable<History>,
  componentClass: Class<C>,
  viewFactoryFactory: (C) -> WorkflowViewFactory,
  workflowFactory: (C) -> Workflow<I, O, Map<PosLayering, Screen<*, *>>>,
  cancelAfterOneResult: Boolean = false,
  mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) : BaseComponentWorkflow1Runner<C, I, O>(
  serviceName,
  nextHistory,
  componentClass = componentClass,
  viewFactoryFactory = viewFactoryFactory,
  workflowFactory = { component -> workflowFactory(component).asWorkflow1() },
  cancelAfterOneResult = cancelAfterOneResult,
  mainDispatcher = mainDispatcher
)
