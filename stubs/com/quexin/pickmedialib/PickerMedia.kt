// Stand-ins for the media picker library (not served): a contract that opens the system's picker
// and reads the item that it answers with.
package com.quexin.pickmedialib

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class PickerMediaParameter {

    internal var type = "*/*"
    internal var requestCode = 0

    /** Pictures only. */
    fun picture() {
        type = "image/*"
    }

    fun requestCode(code: Int) {
        requestCode = code
    }
}

/** A picked item; Glide loads its [path]. */
class PickerMediaItem(val path: String)

class PickerMediaResult(val requestCode: Int, val resultData: List<PickerMediaItem>) {
    val isSuccess get() = resultData.isNotEmpty()
}

class PickerMediaContract : ActivityResultContract<PickerMediaParameter, PickerMediaResult>() {

    private var requestCode = 0

    override fun createIntent(context: Context, input: PickerMediaParameter): Intent {
        requestCode = input.requestCode
        return Intent(Intent.ACTION_GET_CONTENT).setType(input.type)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PickerMediaResult {
        val uri = intent?.data.takeIf { resultCode == Activity.RESULT_OK }
        return PickerMediaResult(requestCode, listOfNotNull(uri?.let { PickerMediaItem(it.toString()) }))
    }
}
