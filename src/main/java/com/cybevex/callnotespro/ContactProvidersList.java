package com.cybevex.callnotespro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;

import java.util.ArrayList;

/**
 * The contact accounts (providers) a list can be limited to. A stored choice
 * ("selectFilterAccounts") is the account name, ACCOUNT_SEPARATOR, then the account type.
 */
public class ContactProvidersList extends ListPreference {
    // Not a regex metacharacter: readers split the stored value with String.split.
    public static final char ACCOUNT_SEPARATOR = ';';

    public ContactProvidersList(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAccounts();
    }

    // The accounts the device's raw contacts belong to, each once; none without READ_CONTACTS.
    private void loadAccounts() {
        ArrayList<CharSequence> names = new ArrayList<>();
        ArrayList<CharSequence> values = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            String[] projection = {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
            Cursor cursor = getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    projection, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String type = cursor.getString(1);
                    String value = name + ACCOUNT_SEPARATOR + type;
                    if (name != null && type != null && !values.contains(value)) {
                        names.add(name);
                        values.add(value);
                    }
                }
                cursor.close();
            }
        }
        setEntries(names.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));
    }
}
