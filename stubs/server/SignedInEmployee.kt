// Stand-in for the employee sign-in service, which this project cannot reach: the employee signed
// in with a passcode, with the permissions the account gives them; no passcode lock times out here.
package server

import com.squareup.permissions.PasscodeEmployeeManagement
import com.squareup.permissions.Permission
import io.reactivex.Completable

class SignedInEmployee(val permissions: MutableSet<Permission> = Permission.values().toMutableSet()) :
  PasscodeEmployeeManagement {
  override fun hasPermission(permission: Permission): Boolean = permission in permissions

  override fun disableTimer(until: Completable) = Unit
}
