/*
 * Runs onGranted at once when every permission is granted. Otherwise it registers a one-off
 * launcher on the activity's result registry, launches the system request and unregisters in the
 * callback. onGranted runs then only if all permissions are granted by that time.
 */
package he.chu.yang.util

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import lib.permission.util.PermissionHelper

object PermissionRequester {

    /**
     * Gives each registration its own key, so overlapping requests do not clash.
     */
    private var requests = 0

    /** Runs [onGranted] at once when all [permissions] are granted, else asks for them and runs it once they are. */
    fun request(context: Context, onGranted: () -> Unit, vararg permissions: String) {
        // Throws ClassCastException unless the context is a ComponentActivity.
        val activity = context as ComponentActivity
        val granted = { permissions.all { PermissionHelper.isGranted(activity, it) } }
        if (granted()) {
            onGranted()
            return
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "PermissionRequester${requests++}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            launcher?.unregister()
            if (granted()) onGranted()
        }
        launcher.launch(arrayOf(*permissions))
    }
}
