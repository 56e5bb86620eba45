/*
 * Shows reminders as cards in a RecyclerView and turns taps on each card's chips into dial, SMS,
 * done and delete actions. The whole list is handed in through setReminders, which redraws every
 * row. onBindViewHolder then fills each holder from the reminder at its position, and tapping the
 * card itself opens PlanActivity for that reminder's id. Stable ids come from reminderId, which is
 * also the key the SelectionTracker uses to check a card. Done and delete changes go to
 * ReminderRepository on a background coroutine, and the shown rows change only when a new list is
 * set.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import app.notes.Reminder
import app.notes.ReminderRepository
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.squareup.picasso.Picasso
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * List adapter for reminders.
 */
class ReminderListAdapter internal constructor(
    val context: Context) : RecyclerView.Adapter<ReminderListAdapter.ReminderViewHolder>() {
    /**
     * Null until setReminders is first called; getItemCount reports 0 until then, so no row is
     * bound.
     */
    private var reminders: List<Reminder>? = null // Cached copy of reminders
    /**
     * Stays null until setSelectionTracker runs; until then binding leaves each card's checked
     * state as it was.
     */
    private var selectionTracker: SelectionTracker<Long>? = null
    val logTag = "CR-ReminderListAdapter"
    /**
     * Built from the application context.
     */
    private val repository: ReminderRepository = ReminderRepository(context.applicationContext as Application)

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    init {
        // With stable ids on, getItemId returns reminderId, and the selection library keys checked
        // cards by that value.
        setHasStableIds(true)
    }

    inner class ReminderViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
        val contactView: TextView = mView.findViewById<TextView>(R.id.txtContact)
        val noteView: TextView = mView.findViewById<TextView>(R.id.txtNote)
        val dateView: TextView = mView.findViewById<TextView>(R.id.txtDate)
        val imageView: ImageView = mView.findViewById<ImageView>(R.id.imgRec)
        val contactBadge: RoundedQuickContactBadge =
            mView.findViewById<RoundedQuickContactBadge>(R.id.QCB)
        val callChip: Chip = mView.findViewById<Chip>(R.id.chipCall)
        val smsChip: Chip = mView.findViewById<Chip>(R.id.chipSMS)
        val doneChip: Chip = mView.findViewById<Chip>(R.id.chipDone)
        val deleteChip: Chip = mView.findViewById<Chip>(R.id.chipDelete)
        val cardView: MaterialCardView = mView.findViewById<MaterialCardView>(R.id.materialCardView)
        /**
         * Holds the bound reminder's id, -1 until setItemId runs from onBindViewHolder; onClick
         * passes it on to PlanActivity.
         */
        private var itemId = -1L

        fun setChecked(state: Boolean){
            cardView.isChecked=state
        }

        /**
         * Lets an ItemDetailsLookup map a touched card to its position and selection key; the key
         * is the holder's stable id, that is, its reminderId.
         */
        val itemDetails: ItemDetailsLookup.ItemDetails<Long>
            get() = object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int {
                    return adapterPosition
                }

                override fun getSelectionKey(): Long {
                    return this@ReminderViewHolder.getItemId()
                }
            }

        fun setItemId(ItemId: Long){
            itemId = ItemId
            Log.d(logTag, "set item: $itemId")
        }

        override fun onClick(view: View) {
            Log.d(logTag,"onClick $itemId")

            // Opens the editor for this reminder, passing its id under the "REMINDER_ID" extra.
            val editIntent = Intent(context, PlanActivity::class.java)
            editIntent.putExtra("REMINDER_ID", itemId)
            context.startActivity(editIntent)
        }

        override fun toString(): String {
            return super.toString() + " '" + noteView.text + "'"
        }

        init {
            mView.setOnClickListener(this)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val itemView = inflater.inflate(R.layout.reminder_fragment_item, parent, false)
        return ReminderViewHolder(itemView)
    }

    /**
     * Binds the data from adapter at the location specified by the position to the ViewHolder.
     * @param holder - ViewHolder view
     * @param position - adapter item
     * */
    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        reminders?.let {
            // The position is in range because getItemCount reports this same list's size.
            val current = it[position]
            holder.setItemId(current.reminderId)

            selectionTracker?.let {
                holder.setChecked(it.isSelected(current.reminderId))
            }

            // The plan date is rendered relative to now with abbreviated units. A minimum
            // resolution of 0 lets small gaps show in seconds rather than being rounded up.
            val dateOfReminding = DateUtils.getRelativeTimeSpanString(
                current.remindPlanDate,
                Calendar.getInstance().timeInMillis,
                0L,
                DateUtils.FORMAT_ABBREV_ALL
            )

            //contact
            holder.contactBadge.setImageResource(R.drawable.ic_account_circle_black_24dp)
            // An empty cachedUri means no linked contact, so only the default icon is shown.
            if (current.cachedUri.isNotEmpty()) {
                holder.contactBadge.assignContactUri(current.cachedUri.toUri())
                // The placeholder stays on the badge until the contact photo loads.
                Picasso.get()
                    .load(current.cachedUri)
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(holder.contactBadge)
            } else {
                // Clears the contact left over from an earlier binding of this holder, and its
                // photo load if still pending.
                holder.contactBadge.assignContactUri(null)
                Picasso.get().cancelRequest(holder.contactBadge)
            }

            //contact name
            if (current.cachedName.isNotEmpty()) {
                holder.contactView.text = current.cachedName
            } else {
                // Falls back to the raw number when no contact name is cached.
                holder.contactView.text = current.number
            }

            //note
            if (current.note.isNotEmpty()) {
                // The note line is hidden when empty; its text is still set near the end of
                // binding.
                holder.noteView.visibility = View.VISIBLE
            } else {
                holder.noteView.visibility = View.GONE
            }

            //recurring icon
            if (!current.isRecurring) {
                holder.imageView.visibility = View.GONE
            } else {
                holder.imageView.visibility = View.VISIBLE
            }

            //Reminder's chips
            //-Done chip / Delete chip
            if (current.isActive) {
                // Active reminders offer Done and inactive ones offer Delete, so exactly one of
                // the two chips shows.
                holder.doneChip.visibility = View.VISIBLE
                holder.deleteChip.visibility = View.GONE
            } else {
                holder.doneChip.visibility = View.GONE
                holder.deleteChip.visibility = View.VISIBLE
            }

            // Listeners are set again on every bind, so a recycled holder acts on the reminder it
            // now shows and not on one bound earlier.
            holder.callChip.setOnClickListener{ onCallClick(current, it) }
            holder.doneChip.setOnClickListener{ onDoneClick(current, it) }
            holder.deleteChip.setOnClickListener{ onDeleteClick(current, it) }
            holder.smsChip.setOnClickListener{ onSmsClick(current, it) }

            //date text color
            if (!current.isActive) {
                //done reminder
                holder.dateView.setTextColor(context.resources.getColor(R.color.event_done_color))
            } else if (Calendar.getInstance().timeInMillis > current.remindPlanDate)
            // if current date is > remindPlanDate, then ---> Overdue event
            {
                // Example: an active reminder planned for an hour ago gets the overdue colour. An
                // inactive reminder takes the done colour first, whatever its date.
                holder.dateView.setTextColor(context.resources.getColor(R.color.event_overdue_color))
            } else {
                holder.dateView.setTextColor(context.resources.getColor(R.color.event_normal_color))
            }


            //event date/time and done date/time.
            //if event is active = "today at ..", if not we must get "done x hours ago.."
            if (current.isActive) {
                holder.dateView.text = dateOfReminding
            } else
            {
                // -1 stands for a done reminder with no completion time, which gets the plain done
                // text.
                if (current.remindActualDate == -1L)
                {
                    holder.dateView.text = context.resources.getString(R.string.reminder_text_done)
                }
                else
                {
                    val completedOn = DateUtils.getRelativeTimeSpanString(
                        current.remindActualDate,
                        Calendar.getInstance().timeInMillis,
                        0L,
                        DateUtils.FORMAT_ABBREV_ALL
                    )
                    // The relative completion time fills the format argument of the done string.
                    holder.dateView.text = context.getString(R.string.reminder_text_done_date, completedOn)
                }
            }

            holder.noteView.text = current.note
            // The card's tag carries the phone number.
            holder.mView.tag = current.number
        }
    }

    private fun onCallClick(current: Reminder, anchorView: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        // The predicate trim drops leading and trailing spaces and control characters.
        val phoneNumber = current.number.trim { it <= ' ' }
        intent.data = Uri.parse("tel:$phoneNumber")

        // ACTION_DIAL only opens the dialer with the number filled in and places no call.
        context.startActivity(intent)

        /*** Mark as DONE on CALL */
        GlobalScope.launch(Dispatchers.IO)
        {
            //Check is "Mark as done" is ON and if hit, then we update reminder via Repository
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The preference defaults to true, so the reminder is marked done as soon as the
            // dialer opens, whether or not a call follows. This holds unless the user switched the
            // preference off.
            val markAsDoneOnSmsCall = prefs.getBoolean("prefMarkAsDoneOnCallSMS", true)

            if (markAsDoneOnSmsCall) {
                repository.markAsDone(current)
            }
        }
    }

    private fun onDoneClick(current: Reminder, anchorView: View) {
        GlobalScope.launch(Dispatchers.IO)
        {
            // Runs on the IO dispatcher. The card changes only after a new list arrives through
            // setReminders.
            repository.markAsDone(current)}
    }

    private fun onDeleteClick(current: Reminder, anchorView: View) {
        GlobalScope.launch(Dispatchers.IO)
        {
            // Deletes in the background; the row stays until a new list is set.
            repository.delete(current)}
    }

    private fun onSmsClick(current: Reminder, anchorView: View) {
        val phoneNumber = current.number.trim { it <= ' ' }
        val uri = "smsto:${phoneNumber}"
        // The smsto: scheme opens a messaging app addressed to the number.
        val intent = Intent(Intent.ACTION_SENDTO, uri.toUri())
        context.startActivity(intent)

        /*** Mark as DONE on SMS*/
        GlobalScope.launch(Dispatchers.IO)
        {
            //Check is "Mark as done" is ON and if hit, then we update reminder via Repository
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Uses the same preference key as the call chip, so a single switch governs both.
            val markAsDoneOnSmsCall = prefs.getBoolean("prefMarkAsDoneOnCallSMS", true)

            if (markAsDoneOnSmsCall) {
                repository.markAsDone(current)
            }
        }
    }

    /**
     * Sets a new list for the adapter RecyclerView
     *
     * @param reminders list of reminders
     */
    fun setReminders(reminders: List<Reminder>) {
        this.reminders = reminders
        // Every update redraws all rows, since no per-item change notifications are sent.
        notifyDataSetChanged() // DiffUtils don't use
    }

    /**
     * Call this before rows are bound so their checked state reflects the selection.
     */
    fun setSelectionTracker(theSelectionTracker: SelectionTracker<Long>) {
        selectionTracker = theSelectionTracker
    }

    /***
     * Get items
     */
    override fun getItemCount(): Int {
        return if (reminders != null)
            reminders!!.size
        else 0
    }

    /**
     * The fallback is not reached in normal binding, because getItemCount reports 0 while
     * reminders is null.
     */
    override fun getItemId(position: Int): Long {
        return if (reminders != null)
            // The position must be within the current list.
            reminders!![position].reminderId
        else position.toLong()
    }


}
