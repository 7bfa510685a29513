package com.squareup.crm.util

import com.squareup.address.Address
import com.squareup.permissions.PasscodeEmployeeManagement
import com.squareup.permissions.Permission
import com.squareup.protos.client.rolodex.GlobalAddress
import com.squareup.settings.server.Features
import com.squareup.settings.server.Features.Feature.CRM_GRANULAR_PERMISSIONS_V1
import javax.inject.Inject

/**
 * The signed-in employee's customer directory permissions: the granular ones when
 * CRM_GRANULAR_PERMISSIONS_V1 is on, else the one permission to manage customers.
 */
class DirectoryPermissionChecker @Inject constructor(
  private val features: Features,
  private val employeeManagement: PasscodeEmployeeManagement
) {
  /** A granular permission; granted to all while granular permissions are off. */
  fun isExperimentalPermissionGranted(permission: Permission): Boolean =
    !features.isEnabled(CRM_GRANULAR_PERMISSIONS_V1) || employeeManagement.hasPermission(permission)

  /** Runs [block] if the employee has [granular] (granular permissions on) or [legacy] (off). */
  fun runWhenAccessGranted(granular: Permission, legacy: Permission, block: () -> Unit) {
    val permission = if (features.isEnabled(CRM_GRANULAR_PERMISSIONS_V1)) granular else legacy
    if (employeeManagement.hasPermission(permission)) block()
  }
}

object RolodexProtoHelper {
  @JvmStatic
  fun toAddress(address: GlobalAddress) = Address(
      address.address_line_1, address.address_line_2, address.locality,
      address.administrative_district_level_1, address.postal_code, address.country_code
  )
}
