/*
 * Hosts a drawing editor: it loads an image from a path into a zoomable view, then lets the user
 * paint over it or place one text sticker, flattening each result onto a new bitmap. Graffiti and
 * text layers slide in over the image, and each commit maps the overlay back to image pixels by
 * inverting the view matrix of `v_touch`. Every committed bitmap goes through `updateBitmap` into
 * a `RedoUndoController` stack. `modeIndex` tracks which layer is open, and back presses use it.
 * Saving is gated on a storage permission and starts from `onLoadComplete`. Heavy bitmap work runs
 * on plain threads and posts back with `runOnUiThread`.
 */
package he.chu.yang.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.qmuiteam.qmui.util.QMUIDirection
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.PickerMediaContract
import com.quexin.pickmedialib.PickerMediaParameter
import com.quexin.pickmedialib.PickerMediaResult
import com.xinlan.imageeditlibrary.editimage.utils.Matrix3
import com.xinlan.imageeditlibrary.editimage.view.imagezoom.ImageViewTouchBase

import he.chu.yang.ad.AdActivity
import he.chu.yang.adapter.ColorAdapter
import he.chu.yang.adapter.EditImageTabAdapter
import he.chu.yang.adapter.GraffitiColorAdapter
import he.chu.yang.adapter.TypefaceAdapter
import he.chu.yang.entity.MyModel
import he.chu.yang.util.ImageUtils
import he.chu.yang.util.PermissionRequester
import he.chu.yang.util.RedoUndoController

import kotlinx.android.synthetic.main.activity_draw_image.*
import lib.permission.util.PermissionHelper
import org.jetbrains.anko.startActivity
import zouqrysw.com.pahlnet.R
import kotlin.concurrent.thread

@SuppressLint("InflateParams")
class DrawImageActivity : AdActivity() {

    /**
     * Current working image shown in `v_touch`. Every edit is drawn onto a copy of it, and
     * `saveImage` writes it to storage.
     */
    private lateinit var mBitmap: Bitmap
    private lateinit var mRedoUndoController: RedoUndoController
    private var filePath: String = ""
    /**
     * One of the MODE_ constants. `switchMode` sets it to an edit mode through the tab click, and
     * `showLayer` resets it to MODE_NONE; `handleBackPress` branches on it.
     */
    private var modeIndex = 0
    /**
     * Written on a worker thread inside the drawing blocks and read back inside their
     * `runOnUiThread` callbacks.
     */
    private var resultBitmap: Bitmap? = null
    private var pickerLauncher: ActivityResultLauncher<PickerMediaParameter>? = null

    override fun getLayoutResId(): Int = R.layout.activity_draw_image

    /**
     * Without a non-empty "file_path" extra the activity closes before anything is set up, so
     * later code may meet an uninitialized `mRedoUndoController`.
     */
    override fun initData() {
        val path = intent.getStringExtra("file_path")
        if (path.isNullOrEmpty()) {
            finish()
            return
        }
        filePath = path
        initTopBar()
        // Has to exist before `loadImage`, because the Glide callback pushes the loaded bitmap
        // onto this controller.
        mRedoUndoController = RedoUndoController(this, ll__edit_image)
        loadImage()
        initEditTabs()
        // `registerForActivityResult` must be called before the activity reaches STARTED, so this
        // registration has to stay in initialization.
        pickerLauncher =
            registerForActivityResult(PickerMediaContract()) { result: PickerMediaResult ->
                if (result.isSuccess && result.requestCode == 1) {
                    // Only the first picked item is used. Reloading through Glide replaces
                    // `mBitmap` and pushes the new image onto the undo stack.
                    filePath = result.resultData[0].path
                    loadImage()
                }
            }
    }

    private fun initTopBar() {
        topBar_draw_complete.setTitle("绘画")
        topBar_draw_complete.addLeftBackImageButton().setOnClickListener { onBackPressed() }
        val button = topBar_draw_complete.addRightImageButton(R.mipmap.draw_complete, R.id.top_bar_right_image)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // With permission granted this only calls `showAd`. The save itself starts later from
        // `onLoadComplete`.
        button.setOnClickListener {
            if (PermissionHelper.isGranted(
                    mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                showAd()
            } else {
                QMUIDialog.MessageDialogBuilder(mContext)
                    .setTitle("使用该功能需要以下权限：")
                    .setMessage("存储权限/照片权限说明:用于在保存绘画作品场景中读取和写入相册和文件内容")
                    .addAction("取消") { dialog, _ -> dialog.dismiss() }
                    .addAction(
                        0,
                        "授权",
                        QMUIDialogAction.ACTION_PROP_NEGATIVE
                    ) { dialog, _ ->
                        PermissionHelper.request(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    }

    /**
     * Writes the bitmap off the main thread. The returned path is stored in a `MyModel` record on
     * the UI thread, and then the activity finishes.
     */
    private fun saveImage() {
        showLoading("正在保存...")
        thread {
            val filePath = ImageUtils.saveBitmap(this, mBitmap)
            runOnUiThread {
                hideLoading()
                val model = MyModel()
                model.img = filePath
                model.save()
                showSuccessTip("保存成功！可在系统相册查看~")
                finish()
            }
        }
    }

    override fun onLoadComplete() {
        super.onLoadComplete()
        // Posting defers the save to the top bar's message queue instead of running it inside the
        // base-class callback.
        topBar_draw_complete.post { saveImage() }
    }

    /**
     * Both branches load `filePath` the same way. Each delivered bitmap becomes the working image
     * and is added to the undo history.
     */
    private fun loadImage() {
        if (filePath.isEmpty()) {
            Glide.with(this).asBitmap().load(filePath).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    setBitmap(resource)
                    mRedoUndoController.addBitmap(mBitmap)
                }

                override fun onLoadCleared(placeholderDrawable: Drawable?) = Unit
            })
        } else Glide.with(this).asBitmap().load(filePath).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap>?
            ) {
                setBitmap(resource)
                mRedoUndoController.addBitmap(mBitmap)
            }

            override fun onLoadCleared(placeholderDrawable: Drawable?) = Unit
        })
    }

    /**
     * Entry point for committed edits. A null bitmap or the current one is ignored; with
     * saveToStack true the bitmap is pushed before being shown, so it can be undone.
     */
    fun updateBitmap(newBit: Bitmap?, saveToStack: Boolean) {
        if (newBit == null) return
        if (mBitmap != newBit) {
            if (saveToStack) {
                mRedoUndoController.addBitmap(newBit)
            }
            setBitmap(newBit)
        }
    }

    private fun setBitmap(bitmap: Bitmap) {
        // The working image is whatever `Bitmap.createBitmap(bitmap)` returns. It is then fitted
        // to the screen, which also resets the view matrix later inverted in `drawEditedImage`.
        mBitmap = Bitmap.createBitmap(bitmap)
        v_touch.setImageBitmap(mBitmap)
        v_touch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN)
    }

    override fun onDestroy() {
        // Guarded because `initData` can finish early, before the controller is assigned.
        if (::mRedoUndoController.isInitialized) {
            mRedoUndoController.onDestroy()
        }
        super.onDestroy()
    }

    /**
     * While a layer is open, back acts like that layer's own back button. Otherwise a visible redo
     * or undo button is taken as a sign of unsaved work and triggers a confirmation dialog.
     */
    override fun handleBackPress() {
        when (modeIndex) {
            MODE_GRAFFITI -> btn_draw_graffiti_back.performClick()
            MODE_TEXT -> btn_text_back.performClick()
            MODE_NONE -> {
                if (redo_btn.visibility == View.VISIBLE || undo_btn.visibility == View.VISIBLE) {
                    QMUIDialog.MessageDialogBuilder(this@DrawImageActivity)
                        .setMessage("绘画作品还未保存,确认退出吗？")
                        .addAction("取消") { dialog, _ -> dialog.dismiss() }
                        .addAction("确定") { dialog, _ ->
                            dialog.dismiss()
                            // The `super` call inside the lambda targets this activity's base
                            // implementation, so confirming exits normally.
                            super.handleBackPress()
                        }
                        .show()
                } else super.handleBackPress()
            }
        }
    }

    private fun initEditTabs() {
        val adapter =
            EditImageTabAdapter(
                arrayListOf(
                    R.mipmap.draw_edit_image_graffiti,
                    R.mipmap.draw_edit_image_text
                )
            ).apply {
                // Tab position 0 maps to MODE_GRAFFITI (1) and position 1 to MODE_TEXT (2), hence
                // the +1.
                setOnItemClickListener { _, _, position ->
                    modeIndex = position + 1
                    switchMode(modeIndex)
                }
            }
        rv_edit_tabs.layoutManager = GridLayoutManager(this, 2)
        rv_edit_tabs.adapter = adapter
        initControls()
        // A caller can open a layer directly through the "mode_index" extra. The default,
        // MODE_NONE, leaves only the image visible.
        modeIndex = intent.getIntExtra("mode_index", MODE_NONE)
        // Deferred with `post` so the switch runs after this initialization pass, once the view is
        // queued for layout.
        v_touch.post { switchMode(modeIndex) }
        // 主页相册按钮逻辑:点击打开相册,读取图片
        iv_image.setOnClickListener { switchMode(3) }
    }

    /**
     * Modes 1 and 2 show their overlay view and slide the matching panel up. Mode 3 opens the
     * image picker, asking for storage permission first if needed. Any other value does nothing,
     * and mode 3 does not change `modeIndex`.
     */
    private fun switchMode(mode: Int) {
        when (mode) {
            MODE_GRAFFITI -> {
                v_paint.visibility = View.VISIBLE
                showEditLayer(cl_graffiti)
            }
            MODE_TEXT -> {
                tsv.visibility = View.VISIBLE
                showEditLayer(cl_text)
            }
            3 -> {
                if (PermissionHelper.isGranted(
                        mActivity,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    ) || PermissionHelper.isGranted(
                        mActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // Request code 1 matches the check in the picker result callback registered in
                    // `initData`.
                    pickerLauncher?.launch(
                        PickerMediaParameter().apply {
                            picture()
                            requestCode(1)
                        }
                    ) ?: return
                } else {
                    QMUIDialog.MessageDialogBuilder(mContext)
                        .setTitle("使用该功能需要以下权限：")
                        .setMessage("存储权限/照片权限说明:用于在选取本地图片作画场景中读取和写入相册和文件内容")
                        .addAction("取消") { dialog, _ -> dialog.dismiss() }
                        .addAction(
                            0,
                            "授权",
                            QMUIDialogAction.ACTION_PROP_NEGATIVE
                        ) { dialog, _ ->
                            PermissionRequester.request(
                                mContext,
                                {
                                    pickerLauncher?.launch(
                                        PickerMediaParameter().apply {
                                            picture()
                                            requestCode(1)
                                        }
                                    )
                                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE
                            )
                            dialog.dismiss()
                        }
                        .show()
                }
            }
            else -> return
        }
    }

    /**
     * Scaling is turned off while a layer is open, so pinch zoom cannot change the scale that
     * `drawEditedImage` later reads from the view matrix.
     */
    private fun showEditLayer(show: View) {
        v_touch.setImageBitmap(mBitmap)
        v_touch.setScaleEnabled(false)
        mRedoUndoController.setVisible(false)
        QMUIViewHelper.slideIn(show, 200, null, true, QMUIDirection.BOTTOM_TO_TOP)
    }

    /**
     * Undoes `showEditLayer` and resets `modeIndex`, so the next back press goes to the MODE_NONE
     * branch.
     */
    private fun showLayer(goneLayer: View) {
        modeIndex = MODE_NONE
        v_touch.visibility = View.VISIBLE
        v_touch.setScaleEnabled(true)
        mRedoUndoController.setVisible(true)
        QMUIViewHelper.slideOut(goneLayer, 200, null, true, QMUIDirection.TOP_TO_BOTTOM)
    }

    private fun initControls() {
        initGraffitiControls()
        initTextControls()
    }

    private fun initGraffitiControls() {
        sb_graffiti.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Width is applied only when the drag ends, as progress + 10. For example, progress 0
            // gives 10f and progress 25 gives 35f, to the eraser or the brush depending on the
            // tool.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (v_paint.isEraser()) {
                    v_paint.setEraserWidth(sb_graffiti.progress + 10f)
                } else {
                    v_paint.setPaintWidth(sb_graffiti.progress + 10f)
                }
            }
        })
        val adapter =
            GraffitiColorAdapter().apply {
                setOnItemClickListener { _, _, position ->
                    if (!updateCheck(position)) return@setOnItemClickListener
                    v_paint.setColor(getItem(position))
                }
            }
        rv_graffiti_color.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_graffiti_color.adapter = adapter
        (rv_graffiti_color.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The brush starts as the active tool; the click handlers below only act on the tool that
        // is not selected.
        btn_paint.isSelected = true
        btn_paint.setOnClickListener {
            if (!btn_paint.isSelected) {
                btn_paint.isSelected = true
                btn_paint.setImageResource(R.mipmap.draw_graffiti_p_s)
                btn_eraser.isSelected = false
                btn_eraser.setImageResource(R.mipmap.draw_graffiti_e)
                v_paint.setEraser(false)
                // Inverse of the +10 offset, so the bar shows the tool's stored width. For
                // example, a width of 30f sets progress 20.
                sb_graffiti.progress = v_paint.getPaintWidth().toInt() - 10
            }
        }
        btn_eraser.setOnClickListener {
            if (!btn_eraser.isSelected) {
                btn_paint.isSelected = false
                btn_paint.setImageResource(R.mipmap.draw_graffiti_p)
                btn_eraser.isSelected = true
                btn_eraser.setImageResource(R.mipmap.draw_graffiti_e_s)
                v_paint.setEraser(true)
                sb_graffiti.progress = v_paint.getEraserWidth().toInt() - 10
            }
        }
        btn_draw_graffiti_back.setOnClickListener {
            v_paint.visibility = View.GONE
            showLayer(cl_graffiti)
        }
        // Flattens the current paint strokes onto the image and closes the graffiti layer.
        btn_next.setOnClickListener {
            createWork()
        }
    }

    private fun initTextControls() {
        val dataList = arrayListOf<String>().apply { add("默认字体") }
        assets.list("typeface")?.forEach {
            dataList.add("typeface/$it")
        }
        val typefaceAdapter =
            TypefaceAdapter(dataList).apply {
                setOnItemClickListener { _, _, position ->
                    if (!updateCheck(position)) return@setOnItemClickListener
                    tsv.setTypeface(getTypeface(position))
                }
            }
        rv_typeface.layoutManager = LinearLayoutManager(this)
        rv_typeface.adapter = typefaceAdapter
        (rv_typeface.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        val colorAdapter =
            ColorAdapter().apply {
                setOnItemClickListener { _, _, position ->
                    if (!updateCheck(position)) return@setOnItemClickListener
                    tsv.setTextColor(getItem(position))
                }
            }
        rv_color.layoutManager = GridLayoutManager(this, 8)
        rv_color.adapter = colorAdapter
        (rv_color.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The typeface list starts active. The two tabs toggle selection, gradient and list
        // visibility as a pair, so exactly one list shows.
        qtv_text_typeface.isSelected = true
        updateTabGradient(qtv_text_typeface)
        qtv_text_typeface.setOnClickListener {
            if (!qtv_text_typeface.isSelected) {
                qtv_text_typeface.isSelected = true
                qtv_text_color.isSelected = false
                updateTabGradient(qtv_text_typeface)
                updateTabGradient(qtv_text_color)
                rv_typeface.visibility = View.VISIBLE
                rv_color.visibility = View.INVISIBLE
            }
        }
        qtv_text_color.setOnClickListener {
            if (!qtv_text_color.isSelected) {
                qtv_text_typeface.isSelected = false
                qtv_text_color.isSelected = true
                updateTabGradient(qtv_text_typeface)
                updateTabGradient(qtv_text_color)
                rv_typeface.visibility = View.INVISIBLE
                rv_color.visibility = View.VISIBLE
            }
        }
        // 重置
        btn_text_back.setOnClickListener {
            resetTextSticker()
            v_touch.setImageBitmap(mBitmap)
        }
        // 确定
        btn_text_done.setOnClickListener {
            applyTextStickers()
        }
        et_content.addTextChangedListener(object : TextWatcher {
            // Every edit in the text field is copied into the sticker view.
            override fun afterTextChanged(editable: Editable?) {
                tsv.setText(et_content.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // 初始文字贴纸
        tsv.setText("输入文字")
        // Links the sticker view to the same input field that the watcher above feeds from.
        tsv.setEditText(et_content)
    }

    // Builds a mutable copy of the current bitmap and hands it, with the inverse of the view matrix, to the block
    private fun drawEditedImage(block: (canvas: Canvas, m: Matrix, resultBit: Bitmap) -> Unit) {
        // Maps overlay content from screen space into bitmap pixels. Example: a view matrix with
        // scale 0.5 and translation (100, 40) inverts to scale 2 and translation (-200, -80), so
        // screen point (300, 140) lands on bitmap pixel (400, 200).
        val touchMatrix = v_touch.getImageViewMatrix()

        //保存最终层叠结果图片
        val createBit = Bitmap.createBitmap(mBitmap).copy(Bitmap.Config.ARGB_8888, true)!!
        val cv = Canvas(createBit)

        // 图片适应屏幕的偏移信息
        val mValues = FloatArray(9)
        touchMatrix.getValues(mValues)
        val inverse = Matrix3(mValues).inverseMatrix()

        val paddingMatrix = Matrix().apply { setValues(inverse.getValues()) }
        block(cv, paddingMatrix, createBit)
    }

    /**
     * Runs off the main thread and draws the sticker's text at its own position, scale and
     * rotation onto the image copy. The UI thread then closes the text layer and commits the
     * result as an undoable step.
     */
    private fun applyTextStickers() {
        showLoading("")
        thread {
            drawEditedImage { canvas, m, resultBit ->
                val values = FloatArray(9)
                m.getValues(values)
                // Only translation and scale from the inverse matrix are applied, with translation
                // truncated to whole pixels.
                val tranX = values[Matrix.MTRANS_X].toInt()
                val tranY = values[Matrix.MTRANS_Y].toInt()
                val scaleWidth = values[Matrix.MSCALE_X]
                val scaleHeight = values[Matrix.MSCALE_Y]
                // save/restore brackets the transform, so nothing drawn on the canvas afterwards
                // inherits it.
                canvas.save()
                canvas.translate(tranX.toFloat(), tranY.toFloat())
                canvas.scale(scaleWidth, scaleHeight)
                tsv.drawText(
                    canvas,
                    tsv.layout_x,
                    tsv.layout_y,
                    tsv.mScale,
                    tsv.mRotateAngle
                )
                canvas.restore()

                resultBitmap = resultBit

                runOnUiThread {
                    hideLoading()
                    resetTextSticker()
                    updateBitmap(resultBitmap, true)
                }
            }
        }
    }

    /**
     * Same mapping as `applyTextStickers`, but draws the paint view's bitmap from the view origin.
     * When there is no paint bitmap, an unchanged copy of the image is committed.
     */
    private fun createWork() {
        showLoading("正在创作...")
        thread {
            drawEditedImage { canvas, m, resultBit ->
                val values = FloatArray(9)
                m.getValues(values)
                val tranX = values[Matrix.MTRANS_X].toInt()
                val tranY = values[Matrix.MTRANS_Y].toInt()
                val scaleWidth = values[Matrix.MSCALE_X]
                val scaleHeight = values[Matrix.MSCALE_Y]
                canvas.save()
                canvas.translate(tranX.toFloat(), tranY.toFloat())
                canvas.scale(scaleWidth, scaleHeight)
                // 重点判断是否为空
                if (v_paint.getPaintBit() != null) {
                    canvas.drawBitmap(v_paint.getPaintBit(), 0f, 0f, null)
                }
                canvas.restore()

                // The unchanged copy still counts as a new bitmap, so `updateBitmap` commits it
                // and adds it to the undo stack.
                resultBitmap = resultBit

                runOnUiThread {
                    hideLoading()
                    // 生成的作品回显到背景view
                    updateBitmap(resultBitmap, true)
                    // 释放绘画view
                    v_paint.visibility = View.GONE
                    showLayer(cl_graffiti)
                }
            }
        }
    }

    /**
     * Closing the text layer through `showLayer` also resets `modeIndex`. Setting the field text
     * triggers the watcher, so the sticker gets the placeholder text back before being hidden.
     */
    private fun resetTextSticker() {
        showLayer(cl_text)
        tsv.clearTextContent()
        tsv.resetView()
        et_content.setText("输入文字")
        tsv.visibility = View.GONE
    }

    private fun updateTabGradient(tv: TextView) {
        // A selected tab gets a vertical two-color gradient across its height, and an unselected
        // one is painted plain white. The shader is set on the text paint, so it colors the
        // glyphs.
        val gradient = if (tv.isSelected) {
            LinearGradient(
                0f,
                0f,
                0f,
                tv.height.toFloat(),
                intArrayOf(Color.parseColor("#6330EA"), Color.parseColor("#DA44B9")),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        } else {
            LinearGradient(
                0f,
                0f,
                0f,
                tv.height.toFloat(),
                intArrayOf(Color.WHITE, Color.WHITE),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        tv.paint.shader = gradient
    }

    companion object {
        /**
         * Values match `modeIndex` and the tab mapping in `initEditTabs`. The picker value 3 is
         * used directly in `switchMode` and has no constant.
         */
        private const val MODE_NONE = 0
        private const val MODE_GRAFFITI = 1
        private const val MODE_TEXT = 2

        /**
         * Supplies the "file_path" extra that `initData` requires. If the context is null, nothing
         * is launched.
         */
        fun start(context: Context?, path: String) {
            context?.startActivity<DrawImageActivity>("file_path" to path)
        }
    }
}
