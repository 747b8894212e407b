package he.chu.yang.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object PermissionRequester {

    private var requests = 0

    /** Runs [onGranted] at once when all [permissions] are granted, else asks for them and runs it once they are. */
    fun request(context: Context, onGranted: () -> Unit, vararg permissions: String) {
        val granted = { permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED } }
        if (granted()) {
            onGranted()
            return
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = (context as ComponentActivity).activityResultRegistry.register(
            "PermissionRequester${requests++}",
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            launcher?.unregister()
            if (granted()) onGranted()
        }
        launcher.launch(arrayOf(*permissions))
    }
}
