// Stand-in for the POS view factory type of the workflow library, which no registry serves.
package com.squareup.workflow

import com.squareup.workflow.ui.ViewRegistry

/** The view factories with which the container builds the views of a runner's screens. */
interface WorkflowViewFactory {
  val viewRegistry: ViewRegistry
}
