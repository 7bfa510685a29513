/*
 * Results the group chooser reports: the groups picked, or a permission that was refused.
 */
package com.squareup.crm.groups.choose

import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.Group

sealed class ChooseGroupsOutput {
  data class GroupsSelected(val selectedGroups: List<Group>) : ChooseGroupsOutput()
  data class PermissionDenied(val permission: Permission) : ChooseGroupsOutput()
}
