/*
 * Shows an EditGroupScreen: the views are looked up once in the constructor, and each
 * showRendering call rewrites all of them from the latest rendering, so the callbacks come from
 * the newest screen.
 */
package com.squareup.crm.groups.edit

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.squareup.noho.NohoActionBar
import com.squareup.noho.UpIcon
import com.squareup.sdk.reader.api.R
import com.squareup.ui.crm.edit.bind
import com.squareup.ui.resources.ResourceString
import com.squareup.util.Views
import com.squareup.workflow.AbstractWorkflowViewFactory
import com.squareup.workflow.ui.LayoutRunner
import com.squareup.workflow.ui.ViewEnvironment

class EditGroupLayoutRunner(view: View) : LayoutRunner<EditGroupScreen> {
  private val actionBar = NohoActionBar.findIn(view)
  private val name: EditText = view.findViewById(R.id.crm_group_name)
  private val error: TextView = view.findViewById(R.id.crm_group_error)
  private val save: View = view.findViewById(R.id.crm_group_save)

  override fun showRendering(
    rendering: EditGroupScreen,
    viewEnvironment: ViewEnvironment
  ) {
    actionBar.config = actionBar.config.buildUpon()
        .setTitle(ResourceString(R.string.crm_create_group_title))
        .setUpButton(UpIcon.BACK_ARROW, rendering.onClose)
        .build()
    name.bind(rendering.name, rendering.onNameChanged)
    error.text = rendering.errorMessage
    Views.setVisibleOrGone(error, rendering.errorMessage != null)
    // Save is off for a blank name, such as "  ", and while a save is running, so it can't be
    // tapped again until the upsert ends.
    save.isEnabled = rendering.name.isNotBlank() && !rendering.saving
    save.setOnClickListener { rendering.onSave() }
  }

  /**
   * Binding ties EditGroupScreen to the crm_edit_group_view layout, with this class's constructor
   * as the factory.
   */
  object Binding : AbstractWorkflowViewFactory.LayoutBinding by AbstractWorkflowViewFactory.bindLayout(
      EditGroupScreen::class,
      R.layout.crm_edit_group_view,
      factory = ::EditGroupLayoutRunner
  )
}
