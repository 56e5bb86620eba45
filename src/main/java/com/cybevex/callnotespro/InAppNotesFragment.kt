/*
 * Shows the user's in-app notes in a list fed by NoteViewModel's LiveData, and offers search, a
 * persisted sort toggle, a tag filter dialog and multi-select deletion. onCreate reads
 * preferences, onCreateView inflates the binding, creates the view model and starts observing, and
 * onViewCreated builds the adapter and selection tracker. Selection changes drive a contextual
 * action mode through updateActionMode, whose delete action removes the selected notes. Coroutines
 * the fragment launches run on the main dispatcher under one Job that is cancelled in onDestroy,
 * and the binding is usable only between onCreateView and onDestroyView.
 */
package com.cybevex.callnotespro

import android.app.Application
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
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
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.notes.NoteRecord
import app.notes.NoteTagRepository
import viewmodel.NoteViewModel
import app.notes.Tag
import app.ui.RecyclerItemKeyProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import databinding.FragmentNotesBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Implementing CoroutineScope lets showTagsSelector call launch directly, so its work runs on the
 * main thread and is cancelled with the fragment.
 */
class InAppNotesFragment : CallNotesFragmentBase(), ScrollToTopCallback, CoroutineScope  {

    /**
     * Parent of every coroutine started through this scope; cancelling it in onDestroy cancels
     * them all.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Non-null only from onCreateView until onDestroyView; reading binding outside that window
     * throws a NullPointerException.
     */
    private var _binding: FragmentNotesBinding? = null
    private val binding get() = _binding!!

    internal lateinit var mRepository: NoteTagRepository

    interface Host {
    }

    /**
     * Stays null when the attaching context does not implement Host.
     */
    private var host: Host? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Host) {
            host = context
        }
    }

    private var filterChanged: Boolean = false
    lateinit var prefs: SharedPreferences

    /**
     * Mirrors the preference "prefInAppSortAlternative", which defaults to true, so the
     * alternative order applies when the key has never been written.
     */
    private var sortAlternative: Boolean = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var crashlytics = FirebaseCrashlytics.getInstance()

    private val logTag = "CNP-NotesFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireActivity is safe here because onCreate always follows onAttach.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        firebaseAnalytics = Firebase.analytics
        sortAlternative =  prefs.getBoolean("prefInAppSortAlternative", true)

        arguments?.let {
            it.getInt("column-count")
        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    /* Tracker */
    private var selectionTracker: SelectionTracker<Long>? = null
    /**
     * Non-null while the contextual bar is shown; both onDestroyActionMode and finishActionMode
     * reset it.
     */
    var actionMode: ActionMode? = null

    /**
     * Flips the flag, stores it with commit, which writes synchronously, then gives the view model
     * the matching order; for example true becomes false, false is stored and defaultOrder is
     * applied.
     */
    private fun toggleSortAlternative() {
        val editor = prefs.edit()
        sortAlternative = !sortAlternative
        editor.putBoolean("prefInAppSortAlternative", sortAlternative)
        editor.commit()

        if (sortAlternative) {
            mNoteViewModel.setSortOrder(mNoteViewModel.alternativeOrder())
        } else
            mNoteViewModel.setSortOrder(mNoteViewModel.defaultOrder());
    }

    /**
     * The hint is shown only when "showCloudHint1" is true (its default) and the stored
     * "premiumSubsOderID" is null or blank; otherwise no listeners are attached.
     */
    private fun setupCloudHint() {

        var showCloudHint1 = prefs. getBoolean("showCloudHint1", true)
        var premiumSubsOrderID = prefs. getString("premiumSubsOderID", "")

        if (showCloudHint1 &&  (premiumSubsOrderID == null || premiumSubsOrderID.isBlank())) {
            binding.cloudHint.visibility = View.VISIBLE

            binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    // Only a user drag dismisses the hint; scrollToPosition, as used by
                    // scrollToTop, does not enter the dragging state.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        if (binding.cloudHint.visibility == View.VISIBLE)
                            binding.cloudHint.dismiss()
                    }
                }
            })

            // Storing false here is what keeps the hint hidden on later setups; the right button
            // below does not store anything, so the hint can return.
            binding.cloudHint.setLeftButtonAction {
                binding.cloudHint.dismiss()
                val editor = prefs.edit()
                editor.putBoolean("showCloudHint1", false)
                editor.apply()

                showCloudHint1 = false

                binding.cloudHint.dismiss()

                var bundle = Bundle()
                bundle?.putString(FirebaseAnalytics.Param.ITEM_NAME, "hideCloudHint1")
                firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            }

            binding.cloudHint.setRightButtonAction {
                // The catch also covers startActivity failing, for example when no app can handle
                // the view intent.
                try {
                    val viewIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.cloud_faq_url))
                    )
                    startActivity(viewIntent)

                    var bundle = Bundle()
                    bundle?.putString(FirebaseAnalytics.Param.ITEM_NAME, "openURLCloudHint1")
                    firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Callback for the contextual mode that updateActionMode starts on the activity toolbar.
     */
    internal inner class NotesActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            Log.d(logTag, "On create action mode")
            mode?.let {
                it.menuInflater.inflate(R.menu.inapp_actions, menu)
            }

            // Returning true lets the mode start; false would abort it.
            return true
        }
        /**
         * Asks for confirmation with the current selection count in the message, then deletes each
         * selected note.
         */
        private fun showMassDeleteDialog() {
            val context = context!!

            val builder = AlertDialog.Builder(context)

            builder.setMessage(
                resources.getString(
                    R.string.dialog_mass_delete,
                    selectionTracker?.selection?.size().toString()
                )
            )
                .setCancelable(false)

            builder.setPositiveButton(resources.getString(R.string.btnYes),
                DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->
                    var repo = NoteTagRepository(this@InAppNotesFragment.context?.applicationContext as Application)
                    // The loop reads the selection before finishActionMode clears it, and each
                    // coroutine keeps its own itemId, so clearing afterwards does not affect
                    // pending deletions.
                    selectionTracker?.selection?.let {
                        for (itemId in it) {
                            // Each deletion runs in its own IO coroutine outside the fragment's
                            // job, so deletions are independent, unordered and continue after the
                            // fragment is destroyed.
                            GlobalScope.launch(Dispatchers.IO) {
                                 var note = repo.getNoteById(itemId)

                                // A null result means no note has that id, and it is skipped.
                                if (note != null) repo.deleteNote(note)
                            }
                        }
                    }

                    // Runs right after the coroutines are launched, without waiting for them to
                    // finish.
                    finishActionMode()
                })
                .setNegativeButton(resources.getString(R.string.btnNo),
                    DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->
                        dialog.cancel()
                    })

            val a = builder.create()
            a.show()
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

            // Only the delete action is handled; every item click still reports as handled.
            when (item?.getItemId()) {
                R.id.action_delete ->  {
                    showMassDeleteDialog()
                }
            }

            return true
        }

        /**
         * actionMode is nulled before clearing, so the updateActionMode call triggered by
         * clearSelection finds no mode to finish.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            actionMode = null
            selectionTracker?.clearSelection()
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // False reports that the menu was not changed.
            return false
        }
    }

    /**
     * finish triggers onDestroyActionMode, which already clears the selection; the extra lines
     * still clear the selection when no mode is active.
     */
    fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
        selectionTracker?.clearSelection()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.in_app_list_menu, menu)

        // search
        val searchItem = menu.findItem(R.id.menu_search);
        // Links the SearchView to the activity's searchable configuration, then keeps searchQuery
        // and the adapter filter in step with the typed text.
        var searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Get the SearchView and set the searchable configuration
        var searchView = MenuItemCompat.getActionView(searchItem) as SearchView;

        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(requireActivity().componentName)
        )

        var that = this
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(queryText: String): Boolean {
                // Filters by the stored searchQuery, which onQueryTextChange keeps updated as the
                // user types.
                that.mAdapter.filter.filter(that.searchQuery)

                return true
            }

            // Empty text is mapped to null so that both mean no filter; typing "a" from null
            // stores "a" and filters, the same text again returns early, and clearing stores null
            // and refilters.
            override fun onQueryTextChange(newText: String): Boolean {
                var doFilter = false
                var queryTextShown: String?

                if(TextUtils.isEmpty(newText)) {
                    queryTextShown = null
                }
                else {
                    queryTextShown =newText
                }

                // Nothing was entered and nothing is stored, so there is nothing to update.
                if (that.searchQuery == null && queryTextShown == null) {
                    return true
                }

                // unchanged query: nothing to filter
                if (that.searchQuery != null) {
                    // equals on a non-null query against null is false, so clearing a query always
                    // goes on to refilter.
                    doFilter = that.searchQuery.equals(queryTextShown)
                }

                if (doFilter) {
                    return true
                } else {
                    that.searchQuery = queryTextShown
                }

                that.mAdapter.filter.filter(that.searchQuery)
                that.filterChanged = true
                // False leaves the SearchView's default handling, such as suggestions, in place.
                return false
            }
        })

        // When the menu is rebuilt with an active query, the view is expanded and refilled; the
        // resulting onQueryTextChange sees the same text and skips refiltering.
        if (that.searchQuery != null) {
            searchItem.expandActionView()
            searchView.setQuery(searchQuery, false)
        }
    }

    /**
     * Maps a touch to the details of the row under it, or null over empty space, so the selection
     * library ignores it; the cast assumes every holder is a NoteViewHolder.
     */
    class NotesSelectionHandler(
        private val recyclerView: RecyclerView
    ) : ItemDetailsLookup<Long>() {
        override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            val view: View? = recyclerView.findChildViewUnder(event.x, event.y)
            view?.let {
                val viewHolder = recyclerView.getChildViewHolder(it)
                return (viewHolder as NotesAdapter.NoteViewHolder).getItemDetails()
            }

            return null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentNotesBinding.inflate(inflater, container, false)
        val root = binding.root

        // Must be assigned before observeNotes, which observes the view model and may set its sort
        // order.
        mNoteViewModel = ViewModelProvider(this).get(NoteViewModel::class.java)

        observeNotes()

        return root
    }

    private lateinit var mNoteViewModel: NoteViewModel
    internal lateinit var mAdapter: NotesAdapter
    private var searchQuery: String? = null

    /**
     * A null list is ignored, leaving the current rows and empty-view state unchanged.
     */
    private fun onNotesChanged(items: List<NoteRecord>?) {
        if (items != null) {
            mAdapter.submitNotes(items)
            if (items.isEmpty())
                binding.emptyView.visibility = View.VISIBLE
            else
                binding.emptyView.visibility = View.GONE
        }
    }

    private fun observeNotes() {
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed, and
        // LiveData delivers only once started, which is after onViewCreated has set mAdapter.
        mNoteViewModel.notesLiveData.observe(viewLifecycleOwner) { items ->
            onNotesChanged(items)
        }

        // When the flag is false, no order is set here and the view model's current order stays.
        if (sortAlternative)
            mNoteViewModel.setSortOrder(mNoteViewModel.alternativeOrder())
    }

    override fun onPause() {
        super.onPause()

        // Ends the selection whenever the fragment leaves the foreground, so it never carries
        // across a pause.
        finishActionMode();
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references, since the fragment can outlive its view.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // A tags load still running ends here, before it can reach the gone fragment
        job.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            R.id.menu_sort_change -> toggleSortAlternative()
            R.id.menu_tags -> showTagsSelector()
        }

        // Both handled items still fall through, and the result of the superclass call is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads all tags off the main thread and lists them after a leading "all notes" entry, so
     * dialog index which maps to tags[which - 1]; with tags Work and Home, choosing index 2
     * filters by Home and sets it as the action bar title.
     */
    fun showTagsSelector() {
        launch {
            val items = ArrayList<String>()

            var repo = NoteTagRepository(requireActivity().application)

            // The IO read returns to the main dispatcher, so the dialog code below runs on the UI
            // thread.
            var tags = withContext(Dispatchers.IO) { repo.allTags }
            items.add(getString(R.string.tags_allnotes))
            for (t: Tag in tags) {
                items.add(t.tagName)
            }

            val array_spinner = items.toTypedArray<String>()
            val b = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_tags_title))

            val a =  b.setItems(array_spinner) { _, which ->
                if (which == 0) {
                    // Index 0 is the "all notes" entry and clears the tag filter.
                    mNoteViewModel.setTagFilter(null)
                    (activity as AppCompatActivity?)?.supportActionBar?.title = getString(R.string.tags_allnotes)
                }
                else {
                    mNoteViewModel.setTagFilter(tags[which - 1])
                    (activity as AppCompatActivity?)?.supportActionBar?.title = tags[which - 1].tagName
                }
            }
                .create()
            a.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = binding.recyclerView
        Log.d(logTag, "Creating adapter")
        with(recyclerView) {
            layoutManager = LinearLayoutManager(context)
            // mRepository must be assigned before onViewCreated runs, because reading an
            // uninitialized lateinit property throws.
            mAdapter = NotesAdapter(context, mRepository)

            this.adapter = this@InAppNotesFragment.mAdapter

            val itemKeyProvider = RecyclerItemKeyProvider(recyclerView)
            val itemDetailsLookup = NotesSelectionHandler(recyclerView)
            // Long storage matches the tracker's Long keys, and the "inappSelection" id names this
            // selection.
            val storageStrategy = StorageStrategy.createLongStorage()

            selectionTracker = SelectionTracker.Builder(
                "inappSelection",
                recyclerView,
                itemKeyProvider,
                itemDetailsLookup,
                storageStrategy
            )
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build()
            // The adapter receives the same tracker instance that the fragment observes.
            this@InAppNotesFragment.mAdapter.selectionTracker = selectionTracker

            // Every selection change goes through updateActionMode, which starts, retitles or ends
            // the contextual mode.
            selectionTracker?.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
                override fun onSelectionChanged() {
                    updateActionMode()
                    super.onSelectionChanged()
                }
            })
        }

        setupCloudHint()
    }

    /**
     * With items selected it starts the mode once and sets the title to the count, for example "3"
     * for three rows; with none, it finishes any open mode, which runs onDestroyActionMode.
     */
    fun updateActionMode() {
        var items = selectionTracker?.selection!!.size()

        if (items > 0) {
            if (actionMode == null) {

                // Starts the mode on the activity view with id toolbar; the cast requires the host
                // activity to be an AppCompatActivity.
                var toolbar = (activity as AppCompatActivity)
                    .findViewById<Toolbar>(R.id.toolbar);
                actionMode =
                toolbar?.startActionMode(NotesActionModeCallback())
            }

            actionMode?.title = items.toString()

        } else {
            actionMode?.finish()
        }
    }

    override fun scrollToTop() {
        // Jumps straight to the first row without animating.
        binding.recyclerView.scrollToPosition(0);
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            InAppNotesFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
