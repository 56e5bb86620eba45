/*
 * Keeps a bounded stack of EditorChange records with the newest at the head of a LinkedList, and
 * reports every size change to an optional HistoryListener. push adds at the head, dropping the
 * oldest tail entry once the size has reached maxSize; pop takes from the head; clear empties the
 * list. Each of the three passes the sizes before and after the change to the listener. The list
 * and maxSize can be written to a Parcel and read back.
 */
package com.cybevex.callnotespro.Editor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class EditHistory implements Parcelable {

    /**
     * Starts effectively unbounded. setMaxSize only changes the bound that later pushes check; it
     * does not trim entries already held.
     */
    private int maxSize = Integer.MAX_VALUE;
    private LinkedList<EditorChange> items;
    private HistoryListener listener;

    public EditHistory(HistoryListener listener) {
        this.items = new LinkedList<>();
        this.listener = listener;
    }

    public void clear()
    {
        int old_size = this.items.size();
        this.items.clear();
        int new_size = this.items.size();

        if (this.listener != null)
        {
            this.listener.onSizeChanged(old_size, new_size);
        }
    }

    public boolean isEmpty()
    {
        return items.isEmpty();
    }

    public EditorChange pop()
    {
        int old_size = this.items.size();
        // poll returns null on an empty list, and the listener is still called, with (0, 0).
        EditorChange change = this.items.poll();
        int new_size = this.items.size();

        if (this.listener != null)
        {
            this.listener.onSizeChanged(old_size, new_size);
        }

        return change;
    }

    public void push(EditorChange change)
    {
        int old_size = this.items.size();

        // With maxSize 3 and items [c, b, a], pushing d removes a and then puts d at the head,
        // giving [d, c, b] and reporting (3, 3).
        if (this.items.size() >= this.maxSize)
        {
            this.items.removeLast();
        }
        this.items.push(change);

        int new_size = this.items.size();

        if (this.listener != null)
        {
            this.listener.onSizeChanged(old_size, new_size);
        }
    }

    public void setMaxSize(int max_size)
    {
        this.maxSize = max_size;
    }

    interface HistoryListener {
        void onSizeChanged(int old_size, int new_size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.items);
        dest.writeInt(this.maxSize);
    }

    /**
     * Reads the list and then maxSize, the order writeToParcel writes them in. The listener is not
     * in the Parcel, so a copy built here stays null and reports no size changes.
     */
    protected EditHistory(Parcel in) {
        this.items = new LinkedList<>();
        in.readTypedList(this.items, EditorChange.CREATOR);
        this.maxSize = in.readInt();
    }

    public static final Parcelable.Creator<EditHistory> CREATOR = new Parcelable.Creator<EditHistory>() {
        @Override
        public EditHistory createFromParcel(Parcel source) {
            return new EditHistory(source);
        }

        @Override
        public EditHistory[] newArray(int size) {
            return new EditHistory[size];
        }
    };
}
