package com.squareup.listpicker

import com.squareup.workflow.RenderContext
import com.squareup.workflow.Snapshot
import com.squareup.workflow.StatefulWorkflow
import com.squareup.workflow.action
import com.squareup.workflow.legacy.Screen
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.legacy.asLegacyScreen
import javax.inject.Inject

/** An item to pick: the value, and its text. */
data class ListItem(val listItem: Any, val text: String)

/** The items, the values chosen so far, and whether several may be chosen. */
data class ListPickerProps(
  val items: List<ListItem>,
  val selected: Set<Any>,
  val allowMultiple: Boolean
)

sealed class ListPickerOutput {
  object Cancel : ListPickerOutput()
  data class ListItemSelected(val item: ListItem) : ListPickerOutput()
  data class MultipleListItemsSelected(val item: List<ListItem>) : ListPickerOutput()
}

data class ListPickerScreen(
  val rows: List<Row>,
  val allowMultiple: Boolean,
  val onDone: () -> Unit,
  val onCancel: () -> Unit
) : V2Screen {
  data class Row(val text: String, val checked: Boolean, val onClick: () -> Unit)
}

/**
 * Picks one item, or several: a tap picks a single item at once, or turns a multiple choice on or
 * off until Done. The state is the values chosen.
 */
class ListPickerWorkflow @Inject constructor() : StatefulWorkflow<ListPickerProps, Set<Any>, ListPickerOutput, Screen<*, *>>() {
  override fun initialState(props: ListPickerProps, snapshot: Snapshot?): Set<Any> = props.selected

  override fun render(
    props: ListPickerProps,
    state: Set<Any>,
    context: RenderContext<Set<Any>, ListPickerOutput>
  ): Screen<*, *> = ListPickerScreen(
      rows = props.items.map { item ->
        ListPickerScreen.Row(item.text, item.listItem in state) {
          context.actionSink.send(action {
            if (props.allowMultiple) {
              nextState = if (item.listItem in nextState) nextState - item.listItem else nextState + item.listItem
            } else {
              setOutput(ListPickerOutput.ListItemSelected(item))
            }
          })
        }
      },
      allowMultiple = props.allowMultiple,
      onDone = {
        context.actionSink.send(action {
          setOutput(ListPickerOutput.MultipleListItemsSelected(props.items.filter { it.listItem in nextState }))
        })
      },
      onCancel = { context.actionSink.send(action { setOutput(ListPickerOutput.Cancel) }) }
  ).asLegacyScreen()

  override fun snapshotState(state: Set<Any>): Snapshot = Snapshot.EMPTY
}
