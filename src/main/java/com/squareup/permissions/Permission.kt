package com.squareup.permissions

import io.reactivex.Completable

/** What an employee may do. */
enum class Permission {
  MANAGE_CUSTOMERS,
  CUSTOMER_CREATE,
  CUSTOMER_EDIT,
  CUSTOMER_CONTACT_INFO_READ,
  CUSTOMER_GROUP_READ,
  CUSTOMER_GROUP_MEMBER_ADD_AND_REMOVE
}

/** The employee signed in with a passcode, and the passcode lock. */
interface PasscodeEmployeeManagement {
  fun hasPermission(permission: Permission): Boolean

  /** Keeps the passcode lock from timing out until [until] completes. */
  fun disableTimer(until: Completable)
}
