package com.squareup.ui.crm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import javax.inject.Inject

/** Whether the app may read the device's address book. */
class MaybeContactAddressBookEnabled @Inject constructor(private val context: Context) {
  val isEnabled: Boolean
    get() = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
}
