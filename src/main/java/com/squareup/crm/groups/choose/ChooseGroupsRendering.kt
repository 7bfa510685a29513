/*
 * Describes a screen of checkable text rows, each reporting its new checked value, plus callbacks
 * to create a group and to close.
 */
package com.squareup.crm.groups.choose

import com.squareup.ui.resources.TextModel
import com.squareup.workflow.legacy.V2Screen

data class ChooseGroupsRendering(
  val rows: List<RowData>,
  val onCreateGroupClick: () -> Unit,
  val onClose: () -> Unit
) : V2Screen {
  data class RowData(
    val text: TextModel<CharSequence>,
    val checked: Boolean,
    val onCheckChanged: (Boolean) -> Unit
  )
}
