package com.squareup.crm.groups.edit

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.squareup.noho.NohoActionBar
import com.squareup.noho.UpIcon
import com.squareup.sdk.reader.api.R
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
  private var rendering: EditGroupScreen? = null

  init {
    name.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(s: Editable) {
        rendering?.takeIf { it.name != s.toString() }?.onNameChanged?.invoke(s.toString())
      }
    })
  }

  override fun showRendering(
    rendering: EditGroupScreen,
    viewEnvironment: ViewEnvironment
  ) {
    this.rendering = rendering
    actionBar.config = actionBar.config.buildUpon()
        .setTitle(ResourceString(R.string.crm_create_group_title))
        .setUpButton(UpIcon.BACK_ARROW, rendering.onClose)
        .build()
    if (name.text.toString() != rendering.name) name.setText(rendering.name)
    error.text = rendering.errorMessage
    Views.setVisibleOrGone(error, rendering.errorMessage != null)
    save.isEnabled = rendering.name.isNotBlank() && !rendering.saving
    save.setOnClickListener { rendering.onSave() }
  }

  object Binding : AbstractWorkflowViewFactory.LayoutBinding by AbstractWorkflowViewFactory.bindLayout(
      EditGroupScreen::class,
      R.layout.crm_edit_group_view,
      factory = ::EditGroupLayoutRunner
  )
}
