/*
 * Shows the reminder list from ReminderViewModel and switches between active and completed
 * reminders from the options menu. The showCompleted flag survives recreation through the saved
 * instance state. onCreateView sets up the view model and a LiveData observer that fills the
 * adapter and toggles the empty view. onViewCreated builds that adapter plus a SelectionTracker.
 * Every selection change drives a contextual action mode on the activity toolbar, whose delete
 * action asks for confirmation. It then removes each selected reminder through ReminderRepository
 * on IO coroutines.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.notes.ReminderRepository
import databinding.FragmentRemindersBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ui.RecyclerItemKeyProvider
import viewmodel.ReminderViewModel

/**
 * A fragment representing a list of Items.
 */
class RemindersFragment : Fragment(), ScrollToTopCallback {

    // Adapter for the list of reminders.
    private lateinit var adapter: ReminderListAdapter
    private lateinit var reminderViewModel: ReminderViewModel
    /**
     * Log tag used by every Log call in this fragment.
     */
    private val tag: String = "CR-RemindersFragment"
    // Our selection tracker
    private var selectionTracker: SelectionTracker<Long>? = null
    private var actionMode: ActionMode? = null
    //view binding reference
    private var _binding: FragmentRemindersBinding? = null
    /**
     * False shows active reminders, true shows completed ones; kept in the view model and saved by
     * onSaveInstanceState.
     */
    private var showCompleted = false


    //this property is only valid between onCreateView and onDestroyView
    private val binding
        get() = _binding!!

    /**
     * Set only when the attaching context implements RemindersHost; otherwise it stays null.
     */
    private var host: RemindersHost? = null

    interface RemindersHost {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RemindersHost) {
            host = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getInt("column-count")
        }
        // On first creation the bundle is null, so the list starts with active reminders.
        showCompleted = savedInstanceState?.getBoolean("showCompleted") ?: false
        setHasOptionsMenu(true)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.reminders_menu, menu)
        // The menu item is labelled for the list it switches to, so with completed reminders
        // showing it offers the planned ones.
        if (showCompleted) menu.findItem(R.id.menu_show_compleated).setTitle(R.string.menu_show_planned)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("showCompleted", showCompleted)
    }

    override fun onCreateView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The container is passed with attach false so the layout params are right, while the
        // fragment manager does the attaching.
        _binding = FragmentRemindersBinding.inflate(inflater, parent, false)
        val v = binding.root
        // Scoped to this fragment, so the view model and its current list survive configuration
        // changes.
        reminderViewModel = ViewModelProvider(this).get(ReminderViewModel::class.java);
        // After process death the new view model starts with the active list; the restored flag
        // sets it back.
        if (showCompleted) reminderViewModel.setShowCompleted(true)

        //observe the lifecycle and pass to adapter
        reminderViewModel.reminders.observe(this.viewLifecycleOwner) { reminders ->
            Log.d(tag, "Observer action!")
            // Update the cached copy of the reminders in the adapter.
            reminders?.let {
                adapter.setReminders(it)
                if (it.isEmpty()) {
                    binding.emptyView.setVisibility(View.VISIBLE)
                } else {
                    binding.emptyView.setVisibility(View.GONE)
                }
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not held; binding must not be read after
        // this.
        _binding = null
    }


    override fun onDetach() {
        super.onDetach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.menu_show_compleated -> {
                // Each tap flips the list and relabels the item and action bar title for the new
                // state.
                if (showCompleted) {
                    setShowCompleted(false)
                    item.setTitle(R.string.menu_show_completed)
                    (activity as AppCompatActivity?)?.supportActionBar?.setTitle(getString(R.string.title_active_reminders))
                } else {
                    setShowCompleted(true)
                    item.setTitle(R.string.menu_show_planned)
                    (activity as AppCompatActivity?)?.supportActionBar?.setTitle(getString(R.string.title_completed_reminders))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //ScrollToTopCallback
    override fun scrollToTop() {
        // Requires a live view, since binding throws between onDestroyView and the next
        // onCreateView.
        binding.recyclerView.scrollToPosition(0)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = binding.recyclerView
        // Initialize the adapter.
        Log.d(tag, "Creating adapter")
        // Create the layout manager
        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayoutManager

        adapter = ReminderListAdapter(recyclerView.context)
        recyclerView.adapter = adapter

        // Init SelectionTracker
        selectionTracker = SelectionTracker.Builder<Long>(
            "inappSelection",
            recyclerView,
            RecyclerItemKeyProvider(recyclerView),
            SelectionDetails(recyclerView),
            StorageStrategy.createLongStorage())
            .withSelectionPredicate(SelectionPredicates.createSelectAnything())
            .build()

        adapter.setSelectionTracker(selectionTracker!!)

        // Needed for ActionMode
        selectionTracker?.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            // Every select or deselect, including clearSelection, routes through updateActionMode.
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                updateActionMode()
            }
        })


    }

    // Selection Lib
    class SelectionDetails(private val recyclerView: RecyclerView): ItemDetailsLookup<Long>() {

        /**
         * Returns null when the touch is not over a row, so the tracker ignores that event.
         */
        override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(event.x, event.y)
            if (view != null) {
                // Every view holder is assumed to be a ReminderViewHolder; any other holder type
                // throws here.
                return (recyclerView.getChildViewHolder(view) as ReminderListAdapter.ReminderViewHolder)
                    .itemDetails
            }
            return null
        }
    }

    // Support for CAB
    fun updateActionMode() {
        // Requires onViewCreated to have built the tracker.
        val selection = selectionTracker!!.selection
        val size = selection.size()

        // Example: selecting three rows starts the action mode once and titles it "3"; deselecting
        // the last row finishes it.
        if (size > 0) {
            if (actionMode == null) {
                val activity = activity as AppCompatActivity
                val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
                // If the toolbar is missing, actionMode stays null and the next selection change
                // tries again.
                actionMode = toolbar?.startActionMode(RemindersActionModeCallback())
            }

            actionMode?.title = size.toString()
        } else {
            actionMode?.finish()
        }
    }

    internal inner class RemindersActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            Log.d(tag, "On create action mode")
            mode?.menuInflater?.inflate(R.menu.reminder_actions, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false tells the system the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_delete -> showDeleteConfirmation()
            }
            // Every action item click counts as handled, even ids not matched above.
            return true
        }

        /**
         * actionMode is nulled before clearing, so the updateActionMode call that clearSelection
         * triggers sees null and does not finish again.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            setActionMode(null)
            selectionTracker?.clearSelection()
        }

        private fun showDeleteConfirmation() {
            // Requires the fragment to be attached at the time of the click.
            val builder = AlertDialog.Builder(context!!)
            // The message shows the selection count, and the dialog cannot be cancelled, so the
            // user must answer yes or no.
            builder.setMessage(resources.getString(R.string.dialog_mass_delete_reminders,
                selectionTracker?.selection?.size().toString()))
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.btnYes)) { di, i -> deleteSelectedReminders(di, i) }
                .setNegativeButton(resources.getString(R.string.btnNo)) { di, i -> cancelDialog(di, i) }
            val alert: Dialog = builder.create()
            alert.show()
        }

        private fun deleteSelectedReminders(di: DialogInterface, i: Int) {
            // The repository is built with the application context, so it does not hold this
            // fragment's activity.
            val nrepo = ReminderRepository(context?.applicationContext as Application)

            // One IO coroutine per selected id, each capturing its id, so clearing the selection
            // right afterwards does not affect them. GlobalScope lets them continue after the
            // fragment is gone. Ids whose reminder is no longer found are skipped.
            selectionTracker?.selection?.forEach {
                GlobalScope.launch(Dispatchers.IO) {
                    val reminder = nrepo.getReminderById(it)
                    if (reminder != null) {
                        nrepo.delete(reminder)
                    }
                }
            }

            // Runs without waiting for the deletions to finish.
            finishActionMode()
        }

        private fun cancelDialog(di: DialogInterface, i: Int) {
            di.cancel()
        }

    }

    /**
     * Finishing triggers onDestroyActionMode, which also nulls the field and clears selection; the
     * two lines below do the same when no action mode was open.
     */
    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
        // Clear selection after deletion
        selectionTracker?.clearSelection()
    }

    fun setActionMode(actionMode: ActionMode?) {
        this.actionMode = actionMode
    }

    /**
     * Keeps the fragment's saved flag and the view model's list in step.
     */
    private fun setShowCompleted(show: Boolean) {
        this.showCompleted = show
        reminderViewModel.setShowCompleted(show)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param columnCount Parameter 1.
         * @return A new instance of fragment RemindersFragment.
         */

        fun newInstance(columnCount: Int) =
            RemindersFragment().apply {
                // The argument is read back in onCreate under the same "column-count" key.
                arguments = Bundle().apply {
                    putInt("column-count", columnCount)
                }
            }
    }
}
