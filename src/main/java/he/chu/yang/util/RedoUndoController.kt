package he.chu.yang.util

import android.graphics.Bitmap
import android.view.View
import he.chu.yang.activity.DrawImageActivity
import zouqrysw.com.pahlnet.R

/** Keeps the screen's pictures in order, the loaded one first; undo_btn and redo_btn in [panel] step through them. */
class RedoUndoController(private val activity: DrawImageActivity, private val panel: View) {

    private val bitmaps = ArrayList<Bitmap>()
    private var current = -1
    private val undoButton = panel.findViewById<View>(R.id.undo_btn)!!
    private val redoButton = panel.findViewById<View>(R.id.redo_btn)!!

    init {
        undoButton.setOnClickListener { step(-1) }
        redoButton.setOnClickListener { step(1) }
    }

    /** Adds [bitmap] after the current place, dropping what was undone past it. */
    fun addBitmap(bitmap: Bitmap) {
        bitmaps.subList(current + 1, bitmaps.size).clear()
        bitmaps.add(bitmap)
        current = bitmaps.size - 1
        updateButtons()
    }

    private fun step(by: Int) {
        current += by
        activity.updateBitmap(bitmaps[current], false)
        updateButtons()
    }

    private fun updateButtons() {
        undoButton.visibility = if (current > 0) View.VISIBLE else View.GONE
        redoButton.visibility = if (current < bitmaps.size - 1) View.VISIBLE else View.GONE
    }

    fun setVisible(visible: Boolean) {
        panel.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun onDestroy() {
        bitmaps.clear()
    }
}
