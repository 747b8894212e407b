/*
 * Draws each colour as a square view whose background is rebuilt at every bind, so the two redraws
 * from updateCheck move the ring. Position 0 starts checked.
 */
package he.chu.yang.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

/** A row of colour swatches; the checked one has a grey ring. */
open class GraffitiColorAdapter(
    colors: List<Int> = listOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE, Color.BLACK)
) : BaseItemAdapter<Int>(colors) {

    override fun createView(parent: ViewGroup): View = View(parent.context).apply {
        val size = (36 * resources.displayMetrics.density).toInt()
        // Margins are a sixth of the side: at density 2 a swatch is 72 px square with 12 px
        // margins.
        layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(size / 6, size / 6, size / 6, size / 6) }
    }

    override fun bindView(view: View, position: Int) {
        view.background = GradientDrawable().apply {
            setColor(getItem(position))
            // The ring is also a sixth of the side, 12 px on a 72 px swatch.
            if (position == checkedPosition) setStroke(view.layoutParams.width / 6, Color.GRAY)
        }
    }
}
