/*
 * Maps selection keys, which are adapter item IDs, to and from adapter positions for a
 * RecyclerView.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemKeyProvider

class RecyclerItemKeyProvider(private val recyclerView: RecyclerView) :
    ItemKeyProvider<Long>(0) {
    override fun getPosition(key: Long): Int {
        return getPositionForKey(key)
    }

    override fun getKey(position: Int): Long {
        // Throws IllegalStateException when no adapter is set.
        return recyclerView.adapter?.getItemId(position)
            ?: error("RecyclerView adapter is not set!")
    }

    /**
     * Only items that currently have a view holder resolve; any other key gives NO_POSITION.
     */
    fun getPositionForKey(key: Long): Int {
        return recyclerView.findViewHolderForItemId(key)?.layoutPosition ?: RecyclerView.NO_POSITION
    }
}
