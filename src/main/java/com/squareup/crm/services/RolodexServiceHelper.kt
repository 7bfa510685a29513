package com.squareup.crm.services

import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.GetMerchantResponse
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.UpsertContactResponse
import com.squareup.protos.client.rolodex.UpsertGroupResponse
import com.squareup.receiving.SuccessOrFailure
import com.squareup.receiving.successOrFailure
import io.reactivex.Single
import java.util.UUID
import javax.inject.Inject

/** The customer directory server's calls. They throw IOException when the server can't be reached. */
interface RolodexService {
  fun upsertGroup(group: Group): UpsertGroupResponse

  /** Saves the contact once for each [requestUuid]: a repeated request returns the first result. */
  fun upsertContact(contact: Contact, requestUuid: UUID): UpsertContactResponse

  fun listGroups(): List<Group>

  fun getMerchant(): GetMerchantResponse
}

/** Calls the customer directory; a failure to reach it may be retried. */
class RolodexServiceHelper @Inject constructor(private val service: RolodexService) {
  /** Creates the group; the directory gives it its token. */
  fun upsertGroup(group: Group): Single<SuccessOrFailure<UpsertGroupResponse>> =
    Single.fromCallable { service.upsertGroup(group) }.successOrFailure()

  fun upsertContact(contact: Contact, requestUuid: UUID): Single<SuccessOrFailure<UpsertContactResponse>> =
    Single.fromCallable { service.upsertContact(contact, requestUuid) }.successOrFailure()
}
