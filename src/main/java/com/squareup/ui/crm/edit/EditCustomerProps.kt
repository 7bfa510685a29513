/*
 * Types passed into and out of the customer editor, plus its saved state. The props say which
 * contact to edit, how to validate it and where to send the result. The output is either the saved
 * contact or a cancel. The state keeps the contact, the loaded schema and its attributes, plus a
 * phase naming what the editor is doing. Every part is parcelable, so the state can be saved and
 * restored.
 */
package com.squareup.ui.crm.edit

import android.os.Parcelable
import com.squareup.crm.model.ContactAttribute
import com.squareup.crm.model.ContactAttribute.BirthdayAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomDateAttribute
import com.squareup.crm.model.ContactAttribute.CustomAttribute.CustomEnumAttribute
import com.squareup.crm.model.ContactAttribute.GroupsAttribute
import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.AttributeSchema
import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.Group
import com.squareup.ui.crm.flow.CrmScopeType
import com.squareup.ui.resources.TextModel
import com.squareup.updatecustomerapi.UpdateCustomerFlow.ContactValidationType
import com.squareup.updatecustomerapi.UpdateCustomerFlow.Type
import com.squareup.updatecustomerapi.UpdateCustomerFlow.UpdateCustomerResultKey
import java.util.UUID
import kotlinx.android.parcel.Parcelize

/** What to edit and how: [requestUuid] marks this editor's save, so a retried save is not doubled. */
@Parcelize
data class EditCustomerProps(
  val maybeCrmScopeType: CrmScopeType?,
  val type: Type,
  val contactValidationType: ContactValidationType,
  val contact: Contact,
  val updateCustomerResultKey: UpdateCustomerResultKey,
  val requestUuid: UUID
) : Parcelable

/**
 * The editor ends with one of these: the contact as saved, or a cancel that carries nothing.
 */
sealed class EditCustomerOutput {
  data class EditCustomerSaved(val contact: Contact) : EditCustomerOutput()
  object EditCustomerCanceled : EditCustomerOutput()
}

/** The contact being edited, the schema and the attributes from it, by key in schema order. */
@Parcelize
data class EditCustomerState(
  val contact: Contact,
  val schema: AttributeSchema? = null,
  val data: Map<String, ContactAttribute> = LinkedHashMap(),
  val phase: Phase = Phase.LoadingSchema()
) : Parcelable {
  /**
   * A new state starts in LoadingSchema without a merchant refresh. Each phase is parcelable on
   * its own, and the editing phases carry the attribute being changed.
   */
  sealed class Phase : Parcelable {
    @Parcelize data class CheckingPermission(val permissionToCheck: Permission) : Phase()
    @Parcelize data class LoadingSchema(val refreshMerchant: Boolean = false) : Phase()
    @Parcelize object Saving : Phase()
    /**
     * Holds the error text and two whole editor states, either of which may be null.
     */
    @Parcelize data class ShowingNetworkError(
      val errorMessage: TextModel<CharSequence>,
      val cancelState: EditCustomerState?,
      val retryState: EditCustomerState?
    ) : Phase()
    @Parcelize object ShowingList : Phase()
    @Parcelize object ShowingContactBook : Phase()
    @Parcelize data class EditingEnum(val selectedEnum: CustomEnumAttribute) : Phase()
    /**
     * LoadingGroups has only the attribute and a refresh flag; EditingGroups adds the list of all
     * groups.
     */
    @Parcelize data class LoadingGroups(val attribute: GroupsAttribute, val refreshGroups: Boolean = false) : Phase()
    @Parcelize data class EditingGroups(val attribute: GroupsAttribute, val allGroups: List<Group>) : Phase()
    @Parcelize data class EditingBirthday(val attribute: BirthdayAttribute) : Phase()
    @Parcelize data class EditingDate(val attribute: CustomDateAttribute) : Phase()
  }
}
