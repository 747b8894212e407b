// Stand-in for the permission library's helper (not served), handing on to AndroidX.
package lib.permission.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {

    fun isGranted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun request(activity: Activity, permission: String) =
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
}
