package com.squareup.crm.groups.choose

import com.squareup.container.PosLayering
import com.squareup.protos.client.rolodex.Group
import com.squareup.workflow.Workflow
import com.squareup.workflow.legacy.Screen

/** Every group, and the tokens of those already chosen. */
data class ChooseGroupsProps(
  val groups: List<Group>,
  val selectedGroupsTokens: Set<String>
)

/** Chooses a customer's groups, and creates groups. */
interface ChooseGroupsWorkflow : Workflow<ChooseGroupsProps, ChooseGroupsOutput, Map<PosLayering, Screen<*, *>>>
