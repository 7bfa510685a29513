// Stand-in for the workflow library's editable text, which no served version has: a text field's
// contents, held by a child workflow that starts from the value its parent gives, and takes it
// again whenever the parent gives another.
package com.squareup.workflow.text

import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.WorkflowAction
import com.squareup.workflow.action

/** A text field's contents, and what to call when the user changes them. */
class WorkflowEditableText(
  val text: String,
  val onTextChanged: (String) -> Unit
)

private object EditTextWorkflow : StatefulWorkflow<String, String, String, WorkflowEditableText>() {
  override fun initialState(props: String, snapshot: Snapshot?) = props

  override fun onPropsChanged(old: String, new: String, state: String) = if (old != new) new else state

  override fun render(
    props: String,
    state: String,
    context: RenderContext<String, String>
  ) = WorkflowEditableText(state) { text ->
    context.actionSink.send(action {
      nextState = text
      setOutput(text)
    })
  }

  override fun snapshotState(state: String): Snapshot = Snapshot.EMPTY
}

fun <S, O : Any> RenderContext<S, O>.renderEditText(
  initialValue: String,
  key: String,
  onChange: (String) -> WorkflowAction<S, O>
): WorkflowEditableText = renderChild(EditTextWorkflow, initialValue, key, onChange)
