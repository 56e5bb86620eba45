/*
 * Shows a filterable, selectable list of note records in a RecyclerView and turns each row's chips
 * into dial or SMS launches. submitNotes stores the full list and also makes it the shown list;
 * the filter builds a narrowed copy from the full list off the main thread and swaps it in when
 * results are published. Item ids, binding and the item count all read the shown list. Note ids
 * serve both as stable item ids and as selection keys, so the selection tracker and
 * onBindViewHolder agree on which rows are checked. Row taps open the editor for the bound note,
 * while chip taps fetch the note's phone numbers in a coroutine before launching an intent.
 */
package com.cybevex.callnotespro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import app.notes.NoteRecord
import app.notes.NoteTagRepository

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cybevex.callnotespro.ui.ClientsEditor
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Locale

/**
 * mContext is used for inflating, colors, dialogs and every startActivity call, so it must be able
 * to start activities; mRepository supplies the contact data read in doCallOrSms.
 */
class NotesAdapter(var mContext: Context, val mRepository: NoteTagRepository) :
    RecyclerView.Adapter<NotesAdapter.NoteViewHolder>(), Filterable {

    /**
     * Returns the note id at this position in the shown list, which keeps ids tied to notes across
     * filtering and re-submits; the position fallback only applies while no list has been
     * submitted, when getItemCount reports zero.
     */
    override fun getItemId(position: Int): Long {
        return if (allNotes != null) {
            filteredNotes!![position].id
        } else {
            position.toLong()
        }
    }

    /**
     * Set from outside once the tracker is built; while it is null, rows are bound without
     * touching their checked state.
     */
    var selectionTracker: SelectionTracker<Long>? = null

    /**
     * allNotes is the last submitted list and the source for every filter pass; filteredNotes is
     * what positions index into, either the same list or a filtered copy.
     */
    private var allNotes : List<NoteRecord>? = null
    private var filteredNotes : List<NoteRecord>? = null
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)

    init {
        // Stable ids must be enabled before the adapter gets observers, so this happens at
        // construction; the selection keys in getItemDetails rely on them.
        setHasStableIds(true)
    }

    enum class ActionType {
        CALL, SMS
    }

    /**
     * Holds a row's views, looked up once per inflated view, and the id of the note it currently
     * shows, so a click reaches the right note after recycling.
     */
    inner class NoteViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        val phoneText: TextView
        val noteText: TextView
        val callChip: Chip
        val smsChip: Chip
        val pinnedIcon: ImageView
        val contactBadge: RoundedQuickContactBadge = itemView.findViewById(R.id.QCB)
        val cardView : MaterialCardView = itemView.findViewById(R.id.materialCardView)
        /**
         * Stays -1 until onBindViewHolder runs, so a click before binding passes -1 to the editor.
         */
        var boundId: Long = -1 // ID of the list item that ViewHolder currently stands for

        fun setChecked(checked : Boolean) {
            cardView.isChecked = checked
        }

        /**
         * Gives the selection library this row's position and key; itemId is the stable id from
         * getItemId, i.e. the note id, matching the key checked in onBindViewHolder.
         */
        fun getItemDetails() : ItemDetailsLookup.ItemDetails<Long> {
           return object : ItemDetailsLookup.ItemDetails<Long>() {

               override fun getPosition(): Int {
                   return adapterPosition
               }

               override fun getSelectionKey(): Long? {
                   return itemId
               }
           }
        }

        override fun onClick(view: View) {
            val intent = Intent(mContext, ClientsEditor::class.java)
            intent.putExtra("NOTE_TYPE", 1)
            intent.putExtra("INAPP_CONTACT_ID", boundId)
            intent.putExtra("DEBUG_MSG", "NoteListAdapter")
            mContext.startActivity(intent)
        }

        override fun toString(): String {
            return super.toString() + " '" + noteText.text + "'"
        }

        /**
         * The listener is set on the whole row, so taps outside the chips open the editor; the
         * chips get their own listeners in onBindViewHolder.
         */
        init {
            phoneText = itemView.findViewById(R.id.phone)
            noteText = itemView.findViewById(R.id.note)
            callChip = itemView.findViewById(R.id.chipCall)
            smsChip = itemView.findViewById(R.id.chipSMS)
            pinnedIcon = itemView.findViewById(R.id.pinned)
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Runs in GlobalScope, so the work is not cancelled with the screen; the repository read moves
     * to the IO dispatcher.
     */
    fun doCallOrSms(note: NoteRecord, action: ActionType) {
        GlobalScope.launch {
            val phones = ArrayList<String>()
            val contactData = withContext(Dispatchers.IO) {
                mRepository.getContactDataForNote(note.id)
            }
            // Only entries whose dataType is exactly "phone" count; any other contact data is
            // ignored.
            for (data in contactData) {
                if (data.dataType == "phone")
                    phones.add(data.dataValue)
            }

            // No phone does nothing, one launches straight away, and two or more show a picker
            // whose tapped index selects the number, e.g. tapping the second item uses phones[1].
            when (phones.size) {
                1 -> {
                    startCallOrSms(phones[0], action)
                }
                else -> if (phones.size > 1) {
                    // disambiguation
                    val items = phones.toTypedArray<CharSequence>()
                    val builder = AlertDialog.Builder(mContext)
                    builder.setItems(items) { _, item -> startCallOrSms(phones[item], action) }

                    // Only creating and showing the dialog are moved to the main thread, which
                    // showing a dialog requires.
                    withContext(Dispatchers.Main) {
                        // on Main thread
                        val alert = builder.create()
                        alert.show()
                    }
                }
            }
        }
    }

    /**
     * Binds only once a list has been submitted; every view property is set on each bind because
     * recycled holders keep the previous note's state.
     */
    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        if (allNotes != null) {
            val currentNote = filteredNotes!![position]
            selectionTracker?.let { holder.setChecked(it.isSelected(currentNote.id)) }
            holder.boundId = currentNote.id
            // Reset to the default icon first so a recycled badge does not keep the previous
            // contact's picture while Picasso loads or when there is no URI.
            holder.contactBadge.setImageResource(R.drawable.ic_account_circle_black_24dp)
            if (currentNote.cachedUri.isNotEmpty()) {
                holder.contactBadge.assignContactUri(Uri.parse(currentNote.cachedUri))
                // The same cachedUri serves as the badge's contact URI and as the image source for
                // Picasso; an empty value clears the contact URI instead.
                Picasso.get().load(currentNote.cachedUri).placeholder(R.drawable.ic_account_circle_black_24dp).into(holder.contactBadge)
            } else {
                holder.contactBadge.assignContactUri(null)
            }
            if (currentNote.pinned) {
                holder.pinnedIcon.visibility = View.VISIBLE
            } else {
                holder.pinnedIcon.visibility = View.GONE
            }
            // An empty color string falls back to the card background color resource; otherwise
            // getNoteColor maps the stored value.
            if(currentNote.color.isEmpty())
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.cardBackground))
            else
                holder.cardView.setCardBackgroundColor(getNoteColor(mContext, currentNote.color))

            holder.noteText.text = currentNote.note
            // The header line shows the contact name and falls back to the number when the name is
            // empty.
            if (currentNote.name.isNotEmpty()) {
                holder.phoneText.setText(currentNote.name)
            } else {
                holder.phoneText.setText(currentNote.number)
            }
            // The listeners capture this bind's note, so rebinding replaces them and a chip acts
            // on the note the row currently shows.
            holder.callChip.setOnClickListener {
                doCallOrSms(currentNote, ActionType.CALL)
            }
            holder.smsChip.setOnClickListener {
                doCallOrSms(currentNote, ActionType.SMS)
            }
            holder.mView.tag = currentNote.number

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val itemView = inflater.inflate(R.layout.inapp_list_item, parent, false)
        return NoteViewHolder(itemView)
    }

    /**
     * Both branches trim characters at or below the space character from both ends, leaving inner
     * spaces, then launch an intent; a failed launch, such as no app handling it, is printed and
     * sent to Crashlytics instead of crashing.
     */
    fun startCallOrSms(number: String, action: ActionType) {
        when (action) {
            ActionType.CALL -> {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                val dial = Intent(Intent.ACTION_DIAL)
                var startDialPos = 0
                var endDialPos = number.length - 1
                var isInDialStart = true
                // Scans inward from the start until a visible character, then inward from the end;
                // for " 12 " start moves to 1, end moves from 3 to 2, giving "12". An empty or
                // all-blank number ends with start past end and an empty result.
                while (startDialPos <= endDialPos) {
                    val isSpaceChar = number[if (isInDialStart) startDialPos else endDialPos] <= ' '
                    if (isInDialStart) {
                        if (isSpaceChar) {
                            startDialPos++
                        } else {
                            isInDialStart = false
                        }
                    } else {
                        if (!isSpaceChar) {
                            break
                        }
                        endDialPos--
                    }
                }
                dial.data = Uri.parse("tel:" + number.subSequence(startDialPos, endDialPos + 1).toString())
                try {
                    mContext.startActivity(dial)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
            ActionType.SMS -> {

                var startDialPos = 0
                var endDialPos = number.length - 1
                var isInDialStart = true
                while (startDialPos <= endDialPos) {
                    val isSpaceChar = number[if (isInDialStart) startDialPos else endDialPos] <= ' '
                    if (isInDialStart) {
                        if (isSpaceChar) {
                            startDialPos++
                        } else {
                            isInDialStart = false
                        }
                    } else {
                        if (!isSpaceChar) {
                            break
                        }
                        endDialPos--
                    }
                }
                // The smsto: scheme with ACTION_SENDTO opens a messaging app addressed to the
                // trimmed number.
                val smsUri = "smsto:" + number.subSequence(startDialPos, endDialPos + 1).toString()
                val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(smsUri))
                try {
                    mContext.startActivity(smsIntent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }
    }

    /**
     * Points both lists at the same reference, so any active filter is dropped until the filter
     * runs again; notifyDataSetChanged rebinds every row.
     */
    fun submitNotes(notes : List<NoteRecord>) {
        allNotes = notes
        filteredNotes = allNotes
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // Zero until the first submitNotes.
        return filteredNotes?.size ?: 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(description: CharSequence?): FilterResults {
                // A null or empty query restores the full list. This runs off the main thread, so
                // the shown list changes only in publishResults.
                val filtered: List<NoteRecord>?
                if (description == null || description.isEmpty()) {
                    filtered = allNotes
                } else {
                    // Matching is a case-insensitive substring test against name, note text and
                    // number using the default locale; the query "Ann" matches a name "Joanne".
                    val filterPattern = description.toString().lowercase(Locale.getDefault())
                    val newFiltered = ArrayList<NoteRecord>()
                    allNotes?.forEach { note ->
                        if (note.name.lowercase(Locale.getDefault()).contains(filterPattern)
                            || note.note.lowercase(Locale.getDefault()).contains(filterPattern)
                            || note.number.lowercase(Locale.getDefault()).contains(filterPattern)) {
                            newFiltered.add(note)
                        }
                    }
                    filtered = newFiltered
                }
                val results = FilterResults()
                results.values = filtered
                return results
            }

            override fun publishResults(description: CharSequence?, filterResults: FilterResults) {
                try {
                    // If the cast throws, filteredNotes keeps its previous list; any exception
                    // from the cast or the refresh is recorded with Crashlytics rather than
                    // thrown.
                    filteredNotes = filterResults.values as ArrayList<NoteRecord>
                    notifyDataSetChanged()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

}
