package he.chu.yang.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The base of the screen's adapters: items built in code, a click listener and one checked position. */
abstract class BaseItemAdapter<T>(private val items: List<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: ((adapter: BaseItemAdapter<T>, view: View, position: Int) -> Unit)? = null
    protected var checkedPosition = 0
        private set

    fun setOnItemClickListener(listener: (adapter: BaseItemAdapter<T>, view: View, position: Int) -> Unit) {
        this.listener = listener
    }

    fun getItem(position: Int): T = items[position]

    /** False when [position] is already checked; else moves the check there and redraws both items. */
    fun updateCheck(position: Int): Boolean {
        if (position == checkedPosition) return false
        val old = checkedPosition
        checkedPosition = position
        notifyItemChanged(old)
        notifyItemChanged(position)
        return true
    }

    protected abstract fun createView(parent: ViewGroup): View

    protected abstract fun bindView(view: View, position: Int)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(createView(parent)) {}.apply {
            itemView.setOnClickListener { listener?.invoke(this@BaseItemAdapter, it, adapterPosition) }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindView(holder.itemView, position)
}
