package com.squareup.container

import com.squareup.workflow.WorkflowViewFactory
import com.squareup.workflow.legacy.Screen

/**
 * A runner's layered screens in the history, in the runner's scope ([parentKey]), with the view
 * factory that builds them. Each is a key of its own, so that Flow keeps the newest screens.
 */
class WorkflowTreeKey(
  override val parentKey: ContainerTreeKey?,
  val screens: Map<PosLayering, Screen<*, *>>,
  val viewFactory: WorkflowViewFactory
) : ContainerTreeKey() {
  override fun equals(other: Any?): Boolean = this === other

  override fun hashCode(): Int = System.identityHashCode(this)
}
