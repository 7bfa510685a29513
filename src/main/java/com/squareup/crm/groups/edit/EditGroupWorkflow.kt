package com.squareup.crm.groups.edit

import com.squareup.container.PosLayering
import com.squareup.protos.client.rolodex.Group
import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.Screen

/** Opens the editor on a new group. */
class EditGroupProps

sealed class EditGroupOutput {
  object Close : EditGroupOutput()
  data class Save(val group: Group) : EditGroupOutput()
}

/** Edits a group's name and saves the group to the customer directory. */
interface EditGroupWorkflow : Workflow<EditGroupProps, EditGroupOutput, Map<PosLayering, Screen<*, *>>>
