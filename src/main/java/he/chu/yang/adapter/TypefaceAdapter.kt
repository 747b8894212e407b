package he.chu.yang.adapter

import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Position 0 is the default typeface; the others are asset paths of fonts, each shown by its file name in itself. */
class TypefaceAdapter(names: List<String>) : BaseItemAdapter<String>(names) {

    private lateinit var assets: AssetManager
    private val typefaces = HashMap<Int, Typeface>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        assets = recyclerView.context.assets
    }

    // Each font is read from the assets once, not at every bind.
    fun getTypeface(position: Int): Typeface = typefaces.getOrPut(position) {
        if (position == 0) Typeface.DEFAULT else Typeface.createFromAsset(assets, getItem(position))
    }

    override fun createView(parent: ViewGroup): View = TextView(parent.context).apply {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        textSize = 16f
    }

    override fun bindView(view: View, position: Int) {
        (view as TextView).apply {
            text = getItem(position).substringAfterLast('/')
            typeface = getTypeface(position)
            setTextColor(if (position == checkedPosition) 0xFFDA44B9.toInt() else Color.WHITE)
        }
    }
}
