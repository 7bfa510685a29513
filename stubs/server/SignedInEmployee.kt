// Stand-in for the employee sign-in service, which this project cannot reach: the employee signed
// in with a passcode, with the permissions the account gives them, and the passcode lock's timer.
package server

import com.squareup.permissions.PasscodeEmployeeManagement
import com.squareup.permissions.Permission
import io.reactivex.Completable

class SignedInEmployee(val permissions: MutableSet<Permission> = Permission.values().toMutableSet()) :
  PasscodeEmployeeManagement {
  /** Whether something holds the passcode lock's timer off. */
  var timerDisabled = false
    private set

  override fun hasPermission(permission: Permission): Boolean = permission in permissions

  override fun disableTimer(until: Completable) {
    timerDisabled = true
    until.subscribe { timerDisabled = false }
  }
}
