package com.squareup.crm.services

import com.squareup.protos.client.rolodex.Contact
import com.squareup.protos.client.rolodex.GetMerchantResponse
import com.squareup.protos.client.rolodex.Group
import com.squareup.protos.client.rolodex.UpsertContactResponse
import com.squareup.protos.client.rolodex.UpsertGroupResponse
import com.squareup.receiving.SuccessOrFailure
import io.reactivex.Single
import java.io.IOException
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
  fun upsertGroup(group: Group): Single<SuccessOrFailure<UpsertGroupResponse>> = call { service.upsertGroup(group) }

  fun upsertContact(contact: Contact, requestUuid: UUID): Single<SuccessOrFailure<UpsertContactResponse>> =
    call { service.upsertContact(contact, requestUuid) }

  internal fun <T : Any> call(request: () -> T): Single<SuccessOrFailure<T>> =
    Single.fromCallable<SuccessOrFailure<T>> { SuccessOrFailure.HandleSuccess(request()) }
        .onErrorReturn { SuccessOrFailure.ShowFailure(retryable = it is IOException) }
}
