package com.squareup.protos.client.rolodex

/** The group as the directory saved it. */
data class UpsertGroupResponse(val group: Group)

/** The contact as the directory saved it, with its token. */
data class UpsertContactResponse(val contact: Contact)

data class GetMerchantResponse(val attribute_schema: AttributeSchema)
