package app.ui

import androidx.recyclerview.widget.RecyclerView
import s3.q_2

/**
 * Keys are adapter item ids. Only items with a bound view holder resolve to a position; others
 * give NO_POSITION.
 */
class RecyclerItemKeyProvider(private val recyclerView: RecyclerView) :
    q_2<Long>(0) {
    override fun b(key: Long): Int {
        return getPositionForKey(key)
    }

    /**
     * Throws IllegalStateException when no adapter is attached.
     */
    override fun a(position: Int): Long {
        return recyclerView.adapter?.getItemId(position)
            ?: error("RecyclerView adapter is not set!")
    }

    fun getPositionForKey(key: Long): Int {
        return recyclerView.findViewHolderForItemId(key)?.o() ?: RecyclerView.NO_POSITION
    }
}
