/*
 * Shows a list of groups the user can tick, with an action bar, a create-group button and a label
 * for when there are no groups. The Recycler is configured once, when the runner is built. Each
 * showRendering call then rewires the back, up and create callbacks to the current rendering,
 * chooses between the empty label and the list, and swaps in the new rows. A tap on a row reports
 * the opposite of the row's shown checked state through its RowData. The row only shows the new
 * state after a later rendering carries it.
 */
package com.squareup.crm.groups.choose

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.squareup.debounce.DebouncedOnClickListener
import com.squareup.debounce.onClickDebounced
import com.squareup.noho.CheckType
import com.squareup.noho.NohoActionBar
import com.squareup.noho.NohoButton
import com.squareup.noho.NohoCheckableRow
import com.squareup.noho.NohoLabel
import com.squareup.noho.UpIcon
import com.squareup.noho.singleLineLabel
import com.squareup.recycler.RecyclerFactory
import com.squareup.sdk.reader.api.R
import com.squareup.ui.resources.ResourceString
import com.squareup.util.Views
import javax.inject.Inject
import com.squareup.cycler.BinderRowSpec
import com.squareup.cycler.Recycler
import com.squareup.cycler.toDataSource
import com.squareup.workflow.AbstractWorkflowViewFactory
import com.squareup.workflow.ui.ContainerHints
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.setBackHandler

class ChooseGroupsLayoutRunner(
  private val view: View,
  recyclerFactory: RecyclerFactory
) : LayoutRunner<ChooseGroupsRendering> {

  private val actionBar: NohoActionBar = NohoActionBar.findIn(view)
  private val createGroupButton: NohoButton = view.findViewById(R.id.create_group_button)
  /**
   * Fixed size lets RecyclerView skip re-measuring itself when rows change.
   */
  internal val groupsRecyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.groups_recycler).apply {
    setHasFixedSize(true)
  }
  private val noGroupsLabel: NohoLabel = view.findViewById(R.id.no_groups_label)

  private val recycler: Recycler<ChooseGroupsRendering.RowData> = run {
    // The inflated layout must already assign a layout manager; otherwise constructing the runner
    // throws IllegalArgumentException.
    require(groupsRecyclerView.layoutManager != null) { "RecyclerView needs a layoutManager assigned." }
    val config = Recycler.Config<ChooseGroupsRendering.RowData>()
    config.mainDispatcher = recyclerFactory.mainDispatcher
    config.backgroundDispatcher = recyclerFactory.backgroundDispatcher
    // Each group is a checkable row; tapping it toggles the group's selection.
    val spec = BinderRowSpec<ChooseGroupsRendering.RowData, ChooseGroupsRendering.RowData, NohoCheckableRow>(
        { it is ChooseGroupsRendering.RowData },
        { creatorContext -> NohoCheckableRow(creatorContext.context).apply { type = CheckType.CHECK } }
    )
    // The listener is replaced on every bind, so a recycled row always calls back for the RowData
    // it currently shows.
    spec.bind { _, rowData, row ->
      row.label = rowData.text.evaluate(groupsRecyclerView.context)
      row.isChecked = rowData.checked
      row.singleLineLabel(TextUtils.TruncateAt.END)
      row.setOnClickListener(object : DebouncedOnClickListener() {
        override fun doClick(view: View) {
          val clickedRow = view as NohoCheckableRow
          // For example, tapping a checked row sends false.
          rowData.onCheckChanged(!clickedRow.isChecked)
        }
      })
    }
    config.row(spec)
    config.setUp(groupsRecyclerView)
  }

  override fun showRendering(
    rendering: ChooseGroupsRendering,
    containerHints: ContainerHints
  ) {
    // Back and the up arrow both go to onClose.
    view.setBackHandler(rendering.onClose)
    actionBar.config = actionBar.config
        .buildUpon()
        .setTitle(ResourceString(R.string.crm_groups_choose_groups_title))
        .setUpButton(UpIcon.BACK_ARROW, rendering.onClose)
        .build()
    // The listener is re-set on each rendering so taps reach the newest rendering's callback, not
    // a stale one.
    createGroupButton.onClickDebounced {
      rendering.onCreateGroupClick()
    }

    // Exactly one of the label and the list is visible: an empty rows list shows only the label.
    Views.setVisibleOrGone(noGroupsLabel, rendering.rows.isEmpty())
    Views.setVisibleOrGone(groupsRecyclerView, !rendering.rows.isEmpty())

    // Replacing the data source is what rebinds rows with the new checked values.
    recycler.data = rendering.rows.toDataSource()
  }

  class Factory @Inject constructor(private val recyclerFactory: RecyclerFactory) {
    fun create(view: View) = ChooseGroupsLayoutRunner(view, recyclerFactory)
  }

  /**
   * Maps ChooseGroupsRendering to this layout, building runners through the injected Factory.
   */
  class Binding(factory: Factory) : AbstractWorkflowViewFactory.LayoutBinding by AbstractWorkflowViewFactory.bindLayout(
      ChooseGroupsRendering::class,
      R.layout.crm_groups_choose_groups_view,
      factory = factory::create)
}
