// Stand-in for the POS view factory base of the workflow library, which no registry serves: the
// layout bindings of a runner's screens as a workflow ViewRegistry.
package com.squareup.workflow

import android.view.View
import androidx.annotation.LayoutRes
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewFactory
import com.squareup.workflow.ui.ViewRegistry
import kotlin.reflect.KClass

abstract class AbstractWorkflowViewFactory(vararg bindings: LayoutBinding) : WorkflowViewFactory {
  override val viewRegistry: ViewRegistry = ViewRegistry(*bindings.map { it.viewFactory }.toTypedArray())

  /** A rendering type's layout and the runner that shows it. */
  interface LayoutBinding {
    val viewFactory: ViewFactory<*>
  }

  companion object {
    fun <R : Any> bindLayout(
      type: KClass<R>,
      @LayoutRes layout: Int,
      factory: (View) -> LayoutRunner<R>
    ): LayoutBinding = object : LayoutBinding {
      override val viewFactory = LayoutRunner.Binding(type, layout, factory)
    }
  }
}
