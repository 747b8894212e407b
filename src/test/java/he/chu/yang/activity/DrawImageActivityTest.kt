/*
 * Drives DrawImageActivity under Robolectric with native graphics on real PNG files. Each test
 * starts from the white 200×300 picture that @Before opens. The tests read the results back from
 * v_touch's bitmap, toasts, the latest dialog and the app's database.
 */
package he.chu.yang.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import com.xinlan.imageeditlibrary.editimage.view.CustomPaintView
import com.xinlan.imageeditlibrary.editimage.view.imagezoom.ImageViewTouchBase
import he.chu.yang.entity.MyModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import zouqrysw.com.pahlnet.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawImageActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DrawImageActivity
    private lateinit var paint: CustomPaintView
    private val undo get() = activity.view<View>(R.id.undo_btn)
    private val redo get() = activity.view<View>(R.id.redo_btn)

    @Before
    fun openAWhitePicture() {
        activity = open(png(200, 300, Color.WHITE))
        paint = activity.view(R.id.v_paint)
    }

    /**
     * Finds and clicks the view with this label in the latest dialog's window.
     */
    private fun dialogClick(text: String) = clickText(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /** The shown picture's colour under v_paint's centre. */
    private fun centreColour(): Int {
        val point = floatArrayOf(paint.width / 2f, paint.height / 2f)
        // Inverting the image matrix undoes the fit's scale and offset, so the point is in the
        // shown bitmap's pixels.
        Matrix().also { activity.view<ImageViewTouchBase>(R.id.v_touch).getImageViewMatrix().invert(it) }.mapPoints(point)
        return activity.shown()!!.getPixel(point[0].toInt(), point[1].toInt())
    }

    /** In the graffiti layer: a stroke across v_paint's centre, burnt in by btn_next. */
    private fun paintStroke() {
        val (x, y) = paint.width / 2f to paint.height / 2f
        // Drags an 80 px horizontal line through the centre. The paint view draws only on MOVE and
        // UP, from the last point.
        listOf(MotionEvent.ACTION_DOWN to x - 40, MotionEvent.ACTION_MOVE to x + 40, MotionEvent.ACTION_UP to x + 40)
            .forEach { (action, at) -> paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, y, 0)) }
        // Hidden first, so the wait below ends only once btn_next's new picture has shown undo
        // again.
        undo.visibility = View.GONE
        activity.click(R.id.btn_next)
        waitFor { undo.visibility == View.VISIBLE }
    }

    @Test
    fun opensThePictureAndClosesOnAnEmptyPath() {
        // The picture is shown at its own 200×300 size. For an empty path, open does not wait, and
        // the screen is already finishing.
        assertEquals(200 to 300, activity.shown()!!.width to activity.shown()!!.height)
        assertTrue(open("").isFinishing)
    }

    @Test
    fun paintsTheChosenColourIntoThePicture() {
        // Tab 0 opens the graffiti layer. Index 2 of GraffitiColorAdapter's default list is GREEN.
        activity.clickItem(R.id.rv_edit_tabs, 0)
        activity.clickItem(R.id.rv_graffiti_color, 2)
        paintStroke()
        assertEquals(Color.GREEN, centreColour())
    }

    @Test
    fun theWidthBarFollowsThePenOrTheEraser() {
        activity.clickItem(R.id.rv_edit_tabs, 0)
        val bar = activity.view<SeekBar>(R.id.sb_graffiti)
        activity.click(R.id.btn_eraser)
        // The bar shows the width minus 10, so the eraser's 40 starts it at 30.
        assertEquals(paint.getEraserWidth().toInt() - 10, bar.progress)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, bar.width * 0.8f, bar.height / 2f, 0)) }
        // A touch at 80% of the bar raises it past 30. Only the eraser width follows, at progress
        // + 10, while the pen keeps 10.
        assertTrue(bar.progress > 30)
        assertEquals(bar.progress + 10f to 10f, paint.getEraserWidth() to paint.getPaintWidth())
    }

    @Test
    fun burnsTheTextInItsTypefaceAndColour() {
        activity.clickItem(R.id.rv_edit_tabs, 1)
        activity.view<EditText>(R.id.et_content).setText("WWW")
        val sticker = activity.view<View>(R.id.tsv)
        val before = sticker.snapshot()
        activity.clickItem(R.id.rv_typeface, 1)
        assertFalse(before.sameAs(sticker.snapshot()))
        activity.click(R.id.qtv_text_color)
        // Index 7 of ColorAdapter's list is BLUE.
        activity.clickItem(R.id.rv_color, 7)
        activity.click(R.id.btn_text_done)
        waitFor { undo.visibility == View.VISIBLE }
        val picture = activity.shown()!!
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        // More than 20 pure blue pixels show that the text was burnt into the picture in the
        // chosen colour.
        assertTrue(pixels.count { it == Color.BLUE } > 20)
    }

    @Test
    fun undoesRedoesAndAsksBeforeLeavingUnsavedWork() {
        activity.clickItem(R.id.rv_edit_tabs, 0)
        paintStroke()
        undo.performClick()
        // Undo brings back the white picture and shows redo. Redo restores RED, the first colour,
        // and hides redo again.
        assertEquals(Color.WHITE to View.VISIBLE, centreColour() to redo.visibility)
        redo.performClick()
        assertEquals(Color.RED to View.GONE, centreColour() to redo.visibility)
        undo.performClick()
        activity.clickItem(R.id.rv_edit_tabs, 0)
        paintStroke()
        // A new stroke after an undo drops the undone picture, so redo stays hidden.
        assertEquals(View.GONE, redo.visibility)
        undo.performClick()
        assertEquals(Color.WHITE, centreColour())

        // With an edit in the history, back only finishes the screen after the dialog's confirm
        // button.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        dialogClick("确定")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backLeavesAtOnceWithoutAnEdit() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Granted beforehand, so clicking iv_image opens the system picker without a dialog.
     */
    @Test
    fun showsThePickedPicture() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.iv_image)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
        val second = Intent().setData(Uri.fromFile(File(png(120, 80, Color.BLUE))))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, second)
        // A second picture is added to the history, so undo becomes visible.
        waitFor { activity.shown()!!.width == 120 }
        assertEquals(View.VISIBLE, undo.visibility)
    }

    @Test
    fun asksForStorageBeforePicking() {
        activity.click(R.id.iv_image)
        dialogClick("授权")
        val request = shadowOf(activity).lastRequestedPermission
        // Without the grant, the dialog leads to a request for MANAGE_EXTERNAL_STORAGE. The picker
        // opens only after the answer.
        assertEquals(listOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The answer is delivered here, because Robolectric does not reply to permission requests.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun savesThePictureAndARecordOfIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.top_bar_right_image)
        waitFor { activity.isFinishing }
        // The first row of MyModel's table holds the path of the PNG that was written, checked by
        // its 200×300 size.
        val path = SQLiteDatabase.openDatabase(app.getDatabasePath(MyModel.DATABASE).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT img FROM ${MyModel.TABLE}", null).use { it.moveToFirst(); it.getString(0) }
        }
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(200 to 300, saved.width to saved.height)
        assertEquals("保存成功！可在系统相册查看~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun asksForStorageBeforeSaving() {
        activity.click(R.id.top_bar_right_image)
        dialogClick("授权")
        // Without the grant, the dialog asks for WRITE_EXTERNAL_STORAGE, and the screen stays
        // open.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(activity.isFinishing)
    }
}
