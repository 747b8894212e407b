/*
 * Shows each tab as a full-width ImageView of its drawable resource, 56 dp high, with the icon
 * scaled down to fit and centred.
 */
package he.chu.yang.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/** The mode tabs: one icon a tab. */
class EditImageTabAdapter(icons: List<Int>) : BaseItemAdapter<Int>(icons) {

    override fun createView(parent: ViewGroup): View = ImageView(parent.context).apply {
        // Converts dp to pixels by screen density, e.g. 56 × 2.0 gives 112 px.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * resources.displayMetrics.density).toInt())
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    override fun bindView(view: View, position: Int) {
        (view as ImageView).setImageResource(getItem(position))
    }
}
