/*
 * Keeps a size-limited history of EditAction objects in a LinkedList whose head is the newest
 * entry, and tells an optional listener the old and new size after each change. push removes from
 * the tail when the list is full, and pop takes from the head.
 */
package com.cybevex.callnotespro.Editor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class EditActionStack implements Parcelable {

    interface OnSizeChangeListener {
        public void onSizeChanged(int oldSize, int newSize);
    }

    /**
     * Starts effectively unbounded until setMaxSize is called.
     */
    private int maxSize = Integer.MAX_VALUE;

    private LinkedList<EditAction> actions = new LinkedList<EditAction>();
    private OnSizeChangeListener listener;

    public EditActionStack(OnSizeChangeListener listener) {
        this.listener = listener;
    }

    public void clear() {
        int oldSize = actions.size();
        actions.clear();
        int newSize = actions.size();
        if (listener != null) {
            listener.onSizeChanged(oldSize, newSize);
        }
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    public EditAction pop() {
        int oldSize = actions.size();
        // poll returns null on an empty stack, and the listener is then told the same size twice.
        EditAction action = actions.poll();
        int newSize = actions.size();
        if (listener != null) {
            listener.onSizeChanged(oldSize, newSize);
        }
        return action;
    }

    public void push(EditAction copy) {
        int oldSize = actions.size();
        // Drop the oldest action once the limit is reached
        if (actions.size() >= maxSize){
            actions.removeLast();
        }
        // A full push keeps the size unchanged: with maxSize 3 and three entries, the listener
        // receives (3, 3).
        actions.push(copy);
        int newSize = actions.size();
        if (listener != null) {
            listener.onSizeChanged(oldSize, newSize);
        }
    }

    /**
     * Existing entries are not trimmed, and each later push removes only one.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor below must read values in this same order.
        dest.writeList(actions);
        dest.writeInt(maxSize);
    }

    public static final Creator<EditActionStack> CREATOR = new Creator<EditActionStack>() {
        @Override
        public EditActionStack createFromParcel(Parcel in) {
            return new EditActionStack(in);
        }

        @Override
        public EditActionStack[] newArray(int size) {
            return new EditActionStack[size];
        }
    };


    /**
     * The listener is not parcelled, so a restored stack reports no size changes.
     */
    protected EditActionStack(Parcel in) {
        in.readList(actions, EditAction.class.getClassLoader());
        maxSize = in.readInt();
    }
}
