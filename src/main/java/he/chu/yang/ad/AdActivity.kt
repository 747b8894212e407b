// The screen's base. No ad SDK can be had here: showAd() is a plain stand-in that goes straight on
// to onLoadComplete(), as when the ad has ended.
package he.chu.yang.ad

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

abstract class AdActivity : AppCompatActivity() {

    protected lateinit var mActivity: Activity
    protected lateinit var mContext: Context
    private var loadingDialog: QMUITipDialog? = null

    abstract fun getLayoutResId(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = this
        mContext = this
        setContentView(getLayoutResId())
        initData()
    }

    fun showLoading(msg: String) {
        hideLoading()
        loadingDialog = QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord(msg)
            .create()
            .apply { show() }
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    // A Toast, so that the tip still shows after the screen finishes.
    fun showSuccessTip(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }

    fun showAd() {
        onLoadComplete()
    }

    open fun onLoadComplete() = Unit

    override fun onBackPressed() {
        handleBackPress()
    }

    open fun handleBackPress() {
        super.onBackPressed()
    }
}
