/*
 * Turns an asynchronous Evernote notebook listing into a single-choice dialog and saves the
 * notebook the user picks. onSuccess passes the list to showEvernoteNotebookChooser. That method
 * builds a name array in list order, preselects the row whose GUID equals the activity's
 * selectedNotebookGuid, and records taps in selectedIndex. Only the OK button writes: it copies
 * the chosen GUID into the Preferences activity and commits it under mSelectedNotebookGuid. A
 * listing failure is logged to Crashlytics and shown as a toast.
 */
package com.cybevex.callnotespro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.edam.type.Notebook;

import java.util.List;

class EvernoteNotebookCallback implements EvernoteCallback<List<Notebook>> {

    /**
     * Holds the last row tapped. It stays -1 until the first tap, and while it is -1 the OK button
     * keeps the stored notebook.
     */
    int selectedIndex;

    final Preferences preferences;

    EvernoteNotebookCallback(Preferences preferences) {
        this.preferences = preferences;
        this.selectedIndex = -1;
    }

    @Override
    public void onSuccess(List<Notebook> notebooks) {

        showEvernoteNotebookChooser(notebooks);
    }

    public void showEvernoteNotebookChooser(final List<Notebook> notebooks) {

        CharSequence[] notebookNames = new CharSequence[notebooks.size()];
        int currentIndex = -1;

        for (int i=0; i < notebooks.size(); i++) {
            Notebook notebook = notebooks.get(i);
            notebookNames[i] = notebook.getName();

            // equals with a null argument returns false. With no saved GUID, currentIndex stays -1
            // and no row starts checked.
            if (notebook.getGuid().equals(preferences.selectedNotebookGuid)) {
                currentIndex = i;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(preferences);
        builder.setSingleChoiceItems(notebookNames, currentIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                EvernoteNotebookCallback.this.selectedIndex = which;
            }
        }).setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                if (EvernoteNotebookCallback.this.selectedIndex > -1) {
                    // Row i of the dialog is notebooks.get(i), because the names were built from
                    // this same list in the same order.
                    preferences.selectedNotebookGuid = notebooks.get(EvernoteNotebookCallback.this.selectedIndex).getGuid();
                    SharedPreferences.Editor editor = preferences.prefs.edit();
                    editor.putString("mSelectedNotebookGuid", preferences.selectedNotebookGuid);
                    editor.commit();
                }
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public void onException(Exception exception) {
        Crashlytics.log(Log.ERROR, preferences.logTag, "Error listing notebooks" + exception.getLocalizedMessage());
        Toast.makeText(preferences.getApplicationContext(), "Error listing notebooks", Toast.LENGTH_LONG).show();
    }

}
