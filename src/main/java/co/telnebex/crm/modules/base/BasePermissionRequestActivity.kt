/*
 * Checks for READ_CALL_LOG or READ_SMS through EasyPermissions before a subclass opens call or SMS
 * data. If the permission is already held, openCall or openSMS runs at once. Otherwise a request
 * is made with a rationale and the RC_PHONE or RC_SMS code. The result handler matches that code
 * and either opens the data, asks again or stops, so subclasses only implement the two open
 * methods.
 */
package co.telnebex.crm.modules.base

import android.Manifest
import android.content.pm.PackageManager

import co.telnebex.crm.R
import co.telnebex.crm.constants.Constants

import pub.devrel.easypermissions.EasyPermissions

abstract class BasePermissionRequestActivity : BaseCallSmsLogActivity() {

    protected fun checkCallPermission() {
        val perms = arrayOf(Manifest.permission.READ_CALL_LOG)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openCall()
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.call_permission_rationale),
                Constants.RC_PHONE, *perms)
        }
    }

    protected fun checkSMSPermission() {
        val perms = arrayOf(Manifest.permission.READ_SMS)
        if (EasyPermissions.hasPermissions(this, *perms)) {
            openSMS()
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.sms_permission_rationale),
                Constants.RC_SMS, *perms)
        }
    }

    /**
     * EasyPermissions is given the result first so its own callbacks run before the retry logic
     * below.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Only the first result is checked. A denial calls the check again, which requests again,
        // unless the permission is denied for good (the system would deny it again at once).
        // An empty result array, as on a cancelled request, does nothing.
        if (requestCode == Constants.RC_PHONE) {
            if (grantResults.isEmpty()) {
                return
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!EasyPermissions.permissionPermanentlyDenied(this, permissions[0])) checkCallPermission()
            } else {
                openCall()
            }
        } else if (requestCode == Constants.RC_SMS) {
            if (grantResults.isEmpty()) {
                return
            }
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!EasyPermissions.permissionPermanentlyDenied(this, permissions[0])) checkSMSPermission()
            } else {
                openSMS()
            }
        }
    }

    /**
     * Called only once READ_CALL_LOG has been granted.
     */
    abstract fun openCall()

    /**
     * Called only once READ_SMS has been granted.
     */
    abstract fun openSMS()
}
