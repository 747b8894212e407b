package he.chu.yang.activity

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import zouqrysw.com.pahlnet.R

/**
 * The launcher, not a test: starts the screen on the picture named by -Dpicture and writes what it
 * shows to -Dscreen (screen.png by default). Below it, the helpers that the tests share with it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenShot {

    @Test
    fun writeScreen() {
        val screen = open(System.getProperty("picture")).window.decorView.snapshot()
        File(System.getProperty("screen", "screen.png")).outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Writes a PNG of one colour and returns its path. */
fun png(width: Int, height: Int, color: Int): String {
    val file = File.createTempFile("picture", ".png").apply { deleteOnExit() }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/** Runs the main looper, with real time for Glide's and the screen's threads, until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Opens the screen as the app does, through DrawImageActivity.start, and waits for the picture. */
fun open(path: String): DrawImageActivity {
    val app = RuntimeEnvironment.getApplication()
    DrawImageActivity.start(app, path)
    val activity = Robolectric.buildActivity(DrawImageActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    if (path.isNotEmpty()) waitFor { activity.shown() != null }
    return activity
}

fun Activity.shown(): Bitmap? = (view<ImageView>(R.id.v_touch).drawable as? BitmapDrawable)?.bitmap

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun Activity.click(id: Int) = view<View>(id).performClick()

fun Activity.clickItem(list: Int, position: Int) {
    view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/** Clicks the view under [root] that shows [text]. */
fun clickText(root: View, text: String) {
    fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(root)!!.performClick()
    idle()
}

/** What the view shows, drawn into a bitmap. */
fun View.snapshot(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
