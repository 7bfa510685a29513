/*
 * Parcelable state holding the loaded groups, the selected group tokens as a set so duplicates
 * collapse, and the current phase.
 */
package com.squareup.crm.groups.choose

import android.os.Parcelable
import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.Group
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChooseGroupsState(
  val groups: List<Group>,
  val selectedGroupsTokens: Set<String>,
  val phase: WorkflowPhase
) : Parcelable {
  /**
   * Each phase is parcelized, so the whole state can be written to a Parcel; only
   * CheckingPermission carries data, the permission involved.
   */
  sealed class WorkflowPhase : Parcelable {

    @Parcelize
    object ShowingList : WorkflowPhase()

    @Parcelize
    object CreatingGroup : WorkflowPhase()

    @Parcelize
    data class CheckingPermission(val permission: Permission) : WorkflowPhase()
  }
}
