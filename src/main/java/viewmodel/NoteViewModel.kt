/*
 * Holds the sort order and the tag filter as one LiveData pair; switchMap moves notesLiveData onto
 * the matching repository query whenever either part changes, so observers see only the list for
 * the current selection.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import app.notes.Tag

/**
 * The in-app notes list: all notes or the notes of one tag, pinned first, then by edit date in
 * the chosen order.
 */
class NoteViewModel(application: Application) : AndroidViewModel(application) {

    enum class SortOrder { EDIT_DATE_ASCENDING, EDIT_DATE_DESCENDING }

    private val repository = NoteTagRepository(application)

    /**
     * Starts ascending with no tag, so the first observer gets all notes.
     */
    private val query = MutableLiveData<Pair<SortOrder, Tag?>>(Pair(defaultOrder(), null))

    val notesLiveData: LiveData<List<NoteRecord>> = query.switchMap { (order, tag) ->
        if (tag == null) {
            if (order == SortOrder.EDIT_DATE_ASCENDING) repository.notesLive else repository.notesLiveDesc
        } else {
            if (order == SortOrder.EDIT_DATE_ASCENDING) repository.getNotesLiveForTag(tag.tagId)
            else repository.getNotesLiveForTagDesc(tag.tagId)
        }
    }

    fun defaultOrder() = SortOrder.EDIT_DATE_ASCENDING

    fun alternativeOrder() = SortOrder.EDIT_DATE_DESCENDING

    fun setSortOrder(order: SortOrder) {
        // The tag is carried over, so changing the order keeps the filter.
        query.value = Pair(order, query.value?.second)
    }

    /** null shows all notes. */
    fun setTagFilter(tag: Tag?) {
        // The order is carried over, falling back to the default if none is set.
        query.value = Pair(query.value?.first ?: defaultOrder(), tag)
    }
}
