/*
 * Describes what the customer editor card shows: a title, one row for each attribute, and Save and
 * Close. Save is off and does nothing unless the caller sets it. Each row kind carries its title
 * plus either an editing rendering or a callback.
 */
package com.squareup.ui.crm.edit

import com.squareup.address.workflow.AddressEditor
import com.squareup.ui.crm.edit.phone.PhoneEditor
import com.squareup.ui.resources.TextModel
import com.squareup.workflow.legacy.V2Screen
import com.squareup.workflow.text.WorkflowEditableText

/** The customer editor card: its rows, Save and Close. */
data class EditCustomerScreen(
  val title: TextModel<CharSequence>,
  val rows: List<EditCustomerRow>,
  val loadingRowsAllGroups: Boolean = false,
  val isSaveEnabled: Boolean = false,
  val onSaveAction: () -> Unit = {},
  val onClose: () -> Unit
) : V2Screen

/** A row of the customer editor, one for each attribute it shows. */
sealed class EditCustomerRow {
  /**
   * Every row has a key, which tells rows of the same kind apart within the list.
   */
  abstract val key: String

  /**
   * Rows are data classes that hold lambdas, and lambdas compare by identity, so two renderings
   * built with fresh callbacks are never equal.
   */
  data class ContactBookRow(override val key: String, val titleText: String, val onClick: () -> Unit) : EditCustomerRow()

  data class BooleanRow(
    override val key: String, val titleText: String, val isChecked: Boolean, val onCheckedChanged: (Boolean) -> Unit
  ) : EditCustomerRow()

  data class EmailRow(override val key: String, val titleText: String, val editTextRendering: WorkflowEditableText) :
    EditCustomerRow()

  data class TextRow(
    override val key: String,
    val titleText: String,
    val isHelpText: Boolean,
    val maxLength: Int,
    val hint: Boolean,
    val editTextRendering: WorkflowEditableText
  ) : EditCustomerRow()

  data class NumberRow(override val key: String, val titleText: String, val editTextRendering: WorkflowEditableText) :
    EditCustomerRow()

  /**
   * Holds the chosen values as a list, while DateRow holds one text; both open their editor
   * through the click callback.
   */
  data class EnumRow(
    override val key: String, val titleText: String, val chosenValue: List<String>, val onEnumClick: () -> Unit
  ) : EditCustomerRow()

  /**
   * A single row with two text fields, each with its own title and editable rendering.
   */
  data class NameRow(
    override val key: String,
    val beforeTitle: String,
    val editTextBeforeRendering: WorkflowEditableText,
    val afterTitle: String,
    val editTextAfterRendering: WorkflowEditableText
  ) : EditCustomerRow()

  data class GroupsRow(
    override val key: String, val titleText: String, val chosenGroups: List<String>, val onGroupsClick: () -> Unit
  ) : EditCustomerRow()

  /**
   * Address and phone rows take their own editor renderings instead of a WorkflowEditableText.
   */
  data class AddressRow(override val key: String, val titleText: String, val editTextRendering: AddressEditor) :
    EditCustomerRow()

  data class DateRow(
    override val key: String, val titleText: String, val chosenValue: String, val onDateClick: () -> Unit
  ) : EditCustomerRow()

  data class PhoneRow(override val key: String, val titleText: String, val editTextRendering: PhoneEditor) :
    EditCustomerRow()
}
