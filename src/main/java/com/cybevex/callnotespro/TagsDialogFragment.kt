/*
 * Shows a dialog of one note's tags, each row a checkbox driven by the tag's active flag. Toggling
 * a row calls the lambda built in onCreateDialog, which removes or adds the note-tag cross
 * reference on the IO dispatcher. The add button inserts a new tag, links it to the note and
 * appends it checked to the list. The fragment is its own main-thread coroutine scope, and noteId
 * and the tag list survive recreation through the saved-state bundle.
 */
package com.cybevex.callnotespro

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.notes.NoteTagCrossRef
import app.notes.NoteTagRepository
import app.notes.Tag
import app.notes.TagWithStatus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class TagsDialogFragment(private var tags: ArrayList<TagWithStatus> = ArrayList(), private var noteId : Long = -1L) : DialogFragment(),
    CoroutineScope {

    val logTag: String? = "CNP-TagsDialogFragment"

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others launched from
     * this scope.
     */
    private var job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The system recreates the dialog through the no-argument constructor; the note and its
        // tags come back from the saved state.
        savedInstanceState?.let {
            noteId = it.getLong("noteId")
            @Suppress("UNCHECKED_CAST")
            tags = it.getSerializable("tags") as ArrayList<TagWithStatus>
        }
        // Use the Builder class for convenient dialog construction
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val v: View = inflater.inflate(R.layout.tags_editor_layout, null);
        val btnAddTag = v.findViewById<Button>(R.id.btnAddTag)
        val editTextTagName = v.findViewById<EditText>(R.id.editTextTagName)
        val repository = NoteTagRepository(requireActivity().application)
        // Action 0 comes from unchecking a row and 1 from checking it; NonCancellable lets the
        // database write finish even if the scope's job is cancelled.
        val tagAdapter = TagAdapter(requireContext(), tags) { tag, action ->
            launch(Dispatchers.IO + NonCancellable) {
                if (action == 0 ) { //Delete click
                    // The record is fetched by name rather than by the passed tagId; if no tag has
                    // that name, nothing is deleted.
                    val tagRecord = repository.getTagByName(tag.tagName);
                    if (tagRecord != null) {
                        repository.deleteCrossReference(NoteTagCrossRef(tagRecord.tagId, noteId))
                    }
                } else if (action == 1) { // cross-ref add tag Action
                    repository.insertCrossReferenceByTagName(noteId, tag.tagName)
                }
            }
        };

        // A local function so it can close over the views, repository and adapter; it is handed to
        // the button by reference.
        fun onAddTagClicked(view: View) {
            this.launch {
                // A blank or whitespace-only name shows an error on the field and inserts nothing;
                // the field keeps its text because the clear below is skipped.
                if(editTextTagName.text.isBlank()) {
                    editTextTagName.error = "Please enter tag"
                    return@launch
                }

                val tag = Tag()

                tag.tagName = editTextTagName.text.toString().trim().toString()

                tag.tagId  = withContext(Dispatchers.IO + NonCancellable) {
                    repository.insertTag(tag)
                }

                // An id of -1 from insertTag is taken to mean the name already exists: no cross
                // reference is written and the list is not changed.
                if(tag.tagId == -1L) {
                    editTextTagName.error = "Tag already exist"
                } else {
                    withContext(Dispatchers.IO) {
                        repository.addCrossReference(NoteTagCrossRef(tag.tagId, noteId));
                    }

                    tagAdapter?.addTag(tag)
                }

                editTextTagName.setText("")

                // addTag only changes the list, so the list view is told to redraw here.
                tagAdapter?.notifyDataSetInvalidated()
            }

            // The coroutine above is dispatched to the main thread rather than run inline, so this
            // normally logs the text before it is cleared.
            Log.d(logTag, "Click on ${editTextTagName.text}")
        }

        btnAddTag.setOnClickListener(::onAddTagClicked)

        // No click listener is given to setAdapter because each row handles its own clicks in
        // TagAdapter.getView.
        return MaterialAlertDialogBuilder(requireContext())
                .setAdapter(tagAdapter, null)
                .setView(v)
                .setTitle("Tags")
                .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("noteId", noteId)
        // The adapter shares this list object, so toggled flags and added tags are saved too.
        outState.putSerializable("tags", tags)
    }

    override fun onResume() {
        super.onResume()
        // Clearing these flags lets the EditText in the custom view take focus and get the soft
        // keyboard, which the next line keeps shown.
        dialog!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Backs the dialog's list; it mutates the list it is given and reports each toggle through
     * tagAction as a Tag copy plus action 0 (remove) or 1 (add).
     */
    class TagAdapter(private val context: Context?, private var tags: ArrayList<TagWithStatus>, val tagAction : (Tag, Int) -> Unit) : BaseAdapter() {

        override fun getCount(): Int {
            return tags.size
        }

        override fun getItem(position: Int): Any {
            return tags[position]
        }

        override fun getItemId(index: Int): Long {
            return tags[index].tagId
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var retval: View? = convertView
            if (retval == null) {
                val myInflater = LayoutInflater.from(context)
                retval = myInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
            }

            val tagItem = getItem(position) as TagWithStatus

            val title = retval?.findViewById(android.R.id.text1) as CheckedTextView?

            title?.isChecked = tags[position].active
            title?.text = tagItem.tagName

            title?.setOnClickListener {
                toggleTagChecked(title, position)
            }

            return retval
        }

        /**
         * The checkbox, the active flag and the repository action are always updated together.
         */
        private fun toggleTagChecked(checkedItem: CheckedTextView, position: Int) {
            if (checkedItem.isChecked) {
                checkedItem.isChecked = false
                tags[position].active = false
                tagAction(Tag(tags[position].tagId, tags[position].tagName), 0)
            } else {
                checkedItem.isChecked = true
                tags[position].active = true
                tagAction(Tag(tags[position].tagId, tags[position].tagName), 1)
            }
        }

        fun addTag(tag: Tag) {
            // New tags are added as active; callers must notify the adapter to redraw.
            tags.add(TagWithStatus(tag.tagId, tag.tagName, true))
        }
    }

    companion object
}
