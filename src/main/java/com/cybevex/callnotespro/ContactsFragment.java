/*
 * Shows the device's contacts in a list fragment, loading them through a CursorLoader whose query
 * depends on three pieces of shared state: the search text, the sort order and the only-with-note
 * filter. Changing any of them restarts the loader, though the search and filter paths do so only
 * when READ_CONTACTS is granted. onCreateLoader picks the URI, projection and sort column, and
 * onLoadFinished hands the cursor to ContactsAdapter, which draws rows and feeds an
 * AlphabetIndexer for fast scrolling. A dismissible help header is inflated in onCreateView and
 * added in onActivityCreated, and while it is shown it shifts list positions by one in
 * onItemClick. Tapping a contact opens ClientsEditor with the contact's id, lookup URI and phone
 * number.
 */
package com.cybevex.callnotespro;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cybevex.callnotespro.ui.ClientsEditor;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.Locale;

// List of all device contacts. This fragment provides the list,
// handles queries, and search.
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ScrollToTopCallback {
    /**
     * Single loader id; onCreateLoader, onLoadFinished and onLoaderReset act only for this id.
     */
    private static final int CONTACTS_LOADER_ID = 1;
    private ContactsAdapter adapter;
    /**
     * Default shared preferences, set in onCreate; the sort toggle, the hint dismissal and the
     * account filter in onCreateLoader all read or write through it, so none of them may run
     * before onCreate.
     */
    SharedPreferences prefs;
    /**
     * Current search text, or null when no search is active; onQueryTextChange turns an empty
     * string into null, so the two cases are the same here. It selects the filter URI in
     * onCreateLoader and the highlight in bindView.
     */
    private String searchQuery;
    /**
     * Switched between sort_key and sort_key_alt by updateSortKey; it is both the ORDER BY column
     * and projection column 1, which the AlphabetIndexer reads.
     */
    String sortKey="sort_key"; //for contacts table
    /**
     * Leaves out contacts whose display name is an empty string.
     */
    String nameSelection=ContactsContract.Contacts.DISPLAY_NAME + "<>''";
    /**
     * Used only for the Data table query: keeps rows of the note MIME type whose note text is
     * neither null nor empty.
     */
    String noteSelection = ContactsContract.CommonDataKinds.Note.NOTE + " IS NOT NULL AND " + ContactsContract.CommonDataKinds.Note.NOTE+"<>''" + " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";

    /**
     * When true, rows show DISPLAY_NAME_ALTERNATIVE and sortKey is sort_key_alt; saved as
     * prefSortAlternative and read back in onCreate.
     */
    Boolean sortAlternative = false;
    /**
     * When true the loader queries the Data table instead of Contacts, so bindView and onItemClick
     * read the contact id from CONTACT_ID rather than _ID. It is not saved in preferences.
     */
    Boolean onlyWithNote = false;
    FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
    /**
     * Set in onCreate from whether the stored hint id matches hintId; it decides whether the
     * header is inflated and added, and whether click positions are shifted by one.
     */
    Boolean showHelpBox = true;
    // Key for the id of the helpBox to show user.
    String hintId = "hint" + Build.BRAND + Build.DEVICE + Build.VERSION.RELEASE;
    /**
     * Header view inflated by setupHelpBox; it stays null when showHelpBox was false at
     * onCreateView.
     */
    View helpView;

    /**
     * When true, onCreateOptionsMenu hides the search menu item.
     */
    private boolean searchHidden = false;

    /**
     * Flips the sort order, recomputes sortKey, saves the choice with a synchronous commit and
     * restarts the loader so the new ORDER BY column and projection take effect.
     */
    public void toggleSortOrder() {
        SharedPreferences.Editor editor = prefs.edit();
        if (sortAlternative) {
            sortAlternative = false;
            updateSortKey();
        } else {
            sortAlternative = true;
            updateSortKey();
        }
        editor.putBoolean("prefSortAlternative", sortAlternative);
        editor.commit();
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);

    }

    /**
     * Inflates the help header and wires its two buttons; onCreateView calls it only when
     * showHelpBox is true, before onActivityCreated adds the header to the list.
     */
    public void setupHelpBox(LayoutInflater inflater) {
        helpView = inflater.inflate(com.cybevex.callnotespro.R.layout.help_box,null);
        Button openHelpButton = helpView.findViewById(com.cybevex.callnotespro.R.id.open_help_url);
        Button hideHelpButton = helpView.findViewById(com.cybevex.callnotespro.R.id.hide_helpbox);
        openHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can handle the view intent, startActivity throws
                    // ActivityNotFoundException, which the catch absorbs.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(com.cybevex.callnotespro.R.string.hint1_url)));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        hideHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close and never show again
                SharedPreferences.Editor editor = prefs.edit();
                // Storing the current hintId makes onCreate set showHelpBox to false next time;
                // because the id includes the device brand, device and OS release, a change in any
                // of them makes the box appear again.
                editor.putString("showHint1ID",hintId);
                editor.apply();
                // Cleared so onItemClick stops subtracting one from positions once the header is
                // gone.
                showHelpBox = false;
                try {
                    getListView().removeHeaderView(helpView);
                }catch (Exception e) {e.printStackTrace(); crashReporter.recordException(e);}
            }
        });
    }

    /**
     * Binds contact cursor rows to list items and serves alphabet sections for fast scroll;
     * swapCursor keeps the indexer on the same cursor as the adapter.
     */
    private class ContactsAdapter extends CursorAdapter implements SectionIndexer {
        private LayoutInflater inflater;
        /**
         * Section letters from a string resource, handed to the AlphabetIndexer.
         */
        final String alphabet;
        private AlphabetIndexer alphabetIndexer;
        private TextAppearanceSpan highlightSpan;
        /**
         * Gives the tint for contacts without a photo, chosen from the shown name.
         */
        private ColorPalette avatarColors = ColorPalette.defaultPalette;

        public ContactsAdapter(Context context){
            // Starts without a cursor; rows and sections appear once a cursor is passed in through
            // swapCursor.
            super(context,null,0);
            inflater = LayoutInflater.from(context);
            alphabet = context.getString(com.cybevex.callnotespro.R.string.alphabet);
            // column 1 of the projection holds the sort key
            alphabetIndexer = new AlphabetIndexer(null,1,alphabet);
            highlightSpan = new TextAppearanceSpan(getActivity(), com.cybevex.callnotespro.R.style.searchTextHiglight);
        }

        /**
         * Returns where searchQuery first occurs in the string, ignoring case in the default
         * locale, or -1 when there is no query or no match; for example, title "Anna Berg" with
         * query "berg" gives 5.
         */
        private int indexOfQuery(String string) {
            if (!TextUtils.isEmpty(searchQuery)) {
                return string.toLowerCase(Locale.getDefault())
                        .indexOf(searchQuery.toLowerCase(Locale.getDefault()));
            } else {
                return -1;
            }
        }

        /**
         * Caches the three child views on each row's tag so bindView skips findViewById.
         */
        private class ContactViewHolder {
            TextView titleView;
            TextView subtitleView;
            QuickContactBadge photoView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // newView always sets this tag, so the cast holds for every view this adapter creates.
            final ContactViewHolder holder = (ContactViewHolder) view.getTag();
            String photoUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            String title = null;
            title = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Alternative sort also shows the alternative name, so the shown name matches the
            // order of the list.
            if (sortAlternative) {
                title = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
            }
            final int highlightPosition = indexOfQuery(title);
            if (highlightPosition == -1) {
                holder.titleView.setText(title);
                // While a search is active but the shown name does not contain the query, the
                // subtitle is made visible; with no search it is hidden.
                if (!TextUtils.isEmpty(searchQuery)) {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }
            } else {
                SpannableString highlightedName = new SpannableString(title);
                // The span runs from the match for the query's length; "Anna Berg" with "berg"
                // highlights characters 5 to 9.
                highlightedName.setSpan(highlightSpan,highlightPosition,highlightPosition+searchQuery.length(),0);
                holder.titleView.setText(highlightedName);
                holder.subtitleView.setVisibility(View.GONE);
            }
            // Under the note filter the cursor's _ID is the data row's id, so the contact id comes
            // from CONTACT_ID instead.
            long contactId=0;
            if (onlyWithNote) { contactId =cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)); }
            else { contactId=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)); }
            String lookupKey=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // A lookup URI pairs the id with the lookup key, which the contacts provider uses to
            // find the contact even if its id has changed.
            Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId,lookupKey);
            holder.photoView.assignContactUri(contactUri);
            Drawable defaultImageDrawable = getResources().getDrawable(com.cybevex.callnotespro.R.drawable.ic_account_circle_white);
            final int avatarColor = avatarColors.colorFor(title);
            // The placeholder is set first so a recycled row does not keep the previous contact's
            // picture while Picasso loads.
            holder.photoView.setImageDrawable(defaultImageDrawable);
            if (photoUrl != null && photoUrl.length()>0) {
                Picasso.get().load(photoUrl).into(holder.photoView);
                // A recycled row may still carry an avatar tint, so the filter is cleared before a
                // real photo is shown.
                holder.photoView.setColorFilter(null);
            } else {
                // SRC_ATOP paints avatarColor only over the placeholder icon's opaque pixels.
                holder.photoView.setColorFilter(avatarColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView attaches the row itself.
            final View view = inflater.inflate(com.cybevex.callnotespro.R.layout.contact_list_item,parent,false);
            final ContactViewHolder holder = new ContactViewHolder();
            holder.titleView = view.findViewById(android.R.id.text1);
            holder.subtitleView = view.findViewById(android.R.id.text2);
            holder.photoView = view.findViewById(android.R.id.icon);
            view.setTag(holder);
            return view;
        }

        @Override
        public int getCount() {
            // Reports zero rows until the first cursor arrives.
            if (getCursor() == null) {
                return 0;
            } else {
                return super.getCount();
            }
        }

        /**
         * Maps a section to its first row for fast scroll; without a cursor, or if the indexer
         * throws, it answers row 0.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            final Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            try {
                return alphabetIndexer.getPositionForSection(sectionIndex);
            }catch (Exception e) {
                // indexer failures fall back to the first position
                return 0;
            }
        }

        /**
         * Maps a row to its section for the fast-scroll label; without a cursor, or if the indexer
         * throws, it answers section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            final Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            try {
                return alphabetIndexer.getSectionForPosition(position);
            } catch (Exception e) {
                // indexer failures fall back to the first section
                return 0;
            }
        }

        @Override
        public Object[] getSections() {
            return alphabetIndexer.getSections();
        }

        /**
         * Points the indexer at the new cursor before the adapter notifies the list, so sections
         * read during the redraw refer to the new rows; null clears both.
         */
        @Override
        public Cursor swapCursor(Cursor cursor) {
            alphabetIndexer.setCursor(cursor);
            return super.swapCursor(cursor);
        }
    }

    private void startContactsLoader() {
        // initLoader reuses an existing loader with this id rather than creating a new one.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID,null,this);
    }

    private void clearListChoices() {
        getListView().clearChoices();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        // The header is added before setListAdapter because ListView on older platforms rejects
        // addHeaderView once an adapter is set.
        super.onActivityCreated(savedState);
        if (showHelpBox) {
            try {
                getListView().addHeaderView(helpView, null, true);
            }
            catch (Exception e) {e.printStackTrace(); crashReporter.recordException(e);}
        }
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // Hides the floating menu when the first visible row moves down the list and shows it when
        // it moves back up; for example, going from 3 to 4 hides it, and an unchanged position
        // leaves it alone.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private  int lastFirstVisibleItem;
            // The cast assumes the host activity is MainActivity; the menu is looked up once, when
            // the listener is created.
            FloatingActionMenu floatingMenu = ((MainActivity)getActivity()).getFloatingMenu();

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem > lastFirstVisibleItem) {
                    floatingMenu.hideMenuButton(true);
                } else if (firstVisibleItem < lastFirstVisibleItem) {
                    floatingMenu.showMenuButton(true);
                }
                lastFirstVisibleItem = firstVisibleItem;
            }
        });
        // Nested scrolling exists from Lollipop on and lets an enclosing scrolling layout follow
        // the list's scrolls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getListView().setNestedScrollingEnabled(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sortAlternative=prefs.getBoolean("prefSortAlternative",false);
        updateSortKey();
        // Shows the help box unless the stored id equals the current hintId.
        showHelpBox = !prefs.getString("showHint1ID", "").equals(hintId);
        setHasOptionsMenu(true);
        adapter = new ContactsAdapter(getActivity());

        // Only load contacts if user has given contacts permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startContactsLoader();
        }

        // Restores the query saved by onSaveInstanceState; onCreateOptionsMenu then reopens the
        // search view with it.
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        inflater.inflate(com.cybevex.callnotespro.R.menu.contact_list_menu,menu);
        MenuItem searchMenuItem=menu.findItem(com.cybevex.callnotespro.R.id.menu_search);
        if (searchHidden) {
            searchMenuItem.setVisible(false);
        }
        if (getActivity() != null) {
            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Empty text becomes null, so clearing the field and having no search
                            // compare equal.
                            newText = !TextUtils.isEmpty(newText) ? newText : null;
                            // An unchanged query skips the reload.
                            if(searchQuery == null && newText == null) {
                                return true;
                            }
                            if(searchQuery != null && searchQuery.equals(newText)) {
                                return true;
                            }
                            searchQuery = newText;
                            // Reload only with contacts permission
                            if (ContextCompat.checkSelfPermission(ContactsFragment.this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                ContactsFragment.this.getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, ContactsFragment.this);
                            }
                            return true;
                        }
                        @Override
                        public boolean onQueryTextSubmit(String query) { return true; }
                    } );
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clear query
                    if (!TextUtils.isEmpty(searchQuery)) {
                        clearListChoices();
                    }
                    // Cleared before the restart so onCreateLoader goes back to the query without
                    // the name filter.
                    searchQuery=null;
                    try {
                        if (ContextCompat.checkSelfPermission(ContactsFragment.this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            ContactsFragment.this.getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, ContactsFragment.this);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    return true;
                }
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }
            });
            // A query restored from saved state reopens the search view with that text; passing
            // false sets the text without submitting it.
            if (searchQuery != null) {
                searchMenuItem.expandActionView();
                searchView.setQuery(searchQuery,false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        if (showHelpBox) {
            setupHelpBox(inflater);
        }
        return inflater.inflate(com.cybevex.callnotespro.R.layout.contacts_fragment_list,container,false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("CNP-ContactsFrag", "onLoaderReset()");
        if (loader.getId() == CONTACTS_LOADER_ID) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("CNP-ContactsFrag", "onLoadFinished()");
        if (loader.getId() == CONTACTS_LOADER_ID) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,Bundle args) {
        Log.d("CNP-ContactsFrag","onCreateLoader");
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && id == CONTACTS_LOADER_ID) {
            // Column 1 must hold the sort key because the adapter's AlphabetIndexer reads column
            // 1.
            final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
                    ContactsContract.Contacts._ID, // 0
                    sortKey, // 1
                    ContactsContract.Contacts.LOOKUP_KEY, // 2
                    ContactsContract.Contacts.DISPLAY_NAME, //3
                    ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, //4
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI //5
            };
            final String[] CONTACTS_SUMMARY_PROJECTION_WITH_CONTACTID = new String[] {
                    ContactsContract.Contacts._ID, // 0
                    sortKey, // 1
                    ContactsContract.Contacts.LOOKUP_KEY, // 2
                    ContactsContract.Contacts.DISPLAY_NAME, //3
                    ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, //4
                    ContactsContract.Data.CONTACT_ID,  //CONTACT_ID for usage with only_with_note
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };
            Uri baseUri;
            if (! onlyWithNote) {
                if(searchQuery == null) {
                    baseUri = ContactsContract.Contacts.CONTENT_URI;
                    // Restrict the list to the selected account
                    if (Boolean.valueOf(prefs.getBoolean("prefFilterAccount",false))) {
                        String accountString=prefs.getString("selectFilterAccounts",null);
                        if (accountString != null && accountString.length() > 0) {
                            // The stored value holds account name and type joined by the
                            // separator; a limit of 2 keeps any later separators inside the type,
                            // so "name<sep>type" gives ["name", "type"].
                            String[] account=accountString.split(ContactProvidersList.ACCOUNT_SEPARATOR+"",2);
                            Uri.Builder builder = baseUri.buildUpon();
                            builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account[0]);
                            builder.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account[1]);
                            baseUri = builder.build();

                        }

                    }
                    return new CursorLoader(getActivity(), baseUri, CONTACTS_SUMMARY_PROJECTION, nameSelection, null, sortKey);
                } else {
                    // A search ignores the account filter; this URI falls through to the final
                    // return with the same projection, selection and sort key.
                    baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,Uri.encode(searchQuery));
                }
            } else {
                // The note filter ignores both the search query and the account filter.
                return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION_WITH_CONTACTID, noteSelection, null, sortKey);
            }
            return new CursorLoader(getActivity(),baseUri,CONTACTS_SUMMARY_PROJECTION,nameSelection,null,sortKey);
        }
        Log.e("CNP-ContactsFrag", "onCreateLoader - incorrect ID provided (" + id + ")");
        return null;
    }

    /**
     * Stores the filter and reloads so onCreateLoader switches between the Contacts and Data
     * queries.
     */
    public void setOnlyWithNote(Boolean value) {
        onlyWithNote = value;
        // Reload only with contacts permission: without it onCreateLoader gives no loader
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().restartLoader(CONTACTS_LOADER_ID,null,this);
        }
    }

    /**
     * Must run whenever sortAlternative changes and before the loader restarts, since
     * onCreateLoader reads sortKey.
     */
    public void updateSortKey() {
        if(sortAlternative) {
            sortKey="sort_key_alt";
        }
        else
        { sortKey="sort_key"; }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == com.cybevex.callnotespro.R.id.menu_search) {
            getActivity().onSearchRequested();
        } else if (itemId == com.cybevex.callnotespro.R.id.menu_sort_change) {
            try {
                toggleSortOrder();
            } catch (Exception e) {e.printStackTrace(); crashReporter.recordException(e); }
        } else if (itemId == com.cybevex.callnotespro.R.id.menu_only_with_note) {
            if (onlyWithNote) {
                setOnlyWithNote(false);
                item.setTitle(com.cybevex.callnotespro.R.string.menu_only_with_notes);
                try {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(com.cybevex.callnotespro.R.string.title_all_notes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                setOnlyWithNote(true);
                item.setTitle(com.cybevex.callnotespro.R.string.menu_show_all);
                try {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(com.cybevex.callnotespro.R.string.title_only_with_notes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Uri contactUri;
        Cursor cursor = adapter.getCursor();
        Long contactId;
        if (showHelpBox) { cursor.moveToPosition(position-1); } //Compensate for help header
        else { cursor.moveToPosition(position); }
        // The help header has no contact row
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) { return; }
            // As in bindView, the note filter takes the id from CONTACT_ID.
            if (onlyWithNote) {contactId=cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));} else {contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));}
            String lookupKey=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            contactUri = ContactsContract.Contacts.getLookupUri(contactId,lookupKey);
        Intent intent = new Intent(getActivity(),ClientsEditor.class);
        intent.putExtra("NOTE_TYPE",2);
        // The id and lookup URI are passed as strings.
        intent.putExtra("CONTACT_ID",contactId.toString());
        intent.putExtra("CONTACT_URL",contactUri.toString());
        // The editor opens the note of the contact's number
        intent.putExtra("PHONE_NUMBER", ContactNoteStore.getPhoneNumberByContactId(getActivity(), contactId.toString()));
        intent.putExtra("DEBUG_MSG","ContactsFragment");
        startActivity(intent);
    }

    @Override
    public void scrollToTop() {
        getListView().setSelection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && getLoaderManager() != null) {
            try {
                getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
            } catch (Exception e) { }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (!TextUtils.isEmpty(searchQuery)) {
            state.putString("query",searchQuery);
            state.putInt("com.example.callnotes.contactslist.SELECTED_ITEM", getListView().getCheckedItemPosition());
        }
    }
}
