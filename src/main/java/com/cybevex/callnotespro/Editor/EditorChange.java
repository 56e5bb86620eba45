/*
 * Holds one edit as a position plus the text before and after it, and can be written to and
 * rebuilt from a Parcel, so EditHistory can carry a list of them.
 */
package com.cybevex.callnotespro.Editor;

import android.os.Parcel;
import android.os.Parcelable;

public class EditorChange implements Parcelable {
    int position = 0;
    String oldText;
    String newText;

    public EditorChange(int position, String oldText, String newText) {
        this.position = position;
        this.oldText = oldText;
        this.newText = newText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.oldText);
        dest.writeString(this.newText);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: position, oldText, newText.
     * Changing the order on one side only would put values into the wrong fields.
     */
    protected EditorChange(Parcel in) {
        this.position = in.readInt();
        this.oldText = in.readString();
        this.newText = in.readString();
    }

    public static final Parcelable.Creator<EditorChange> CREATOR = new Parcelable.Creator<EditorChange>() {
        @Override
        public EditorChange createFromParcel(Parcel source) {
            return new EditorChange(source);
        }

        @Override
        public EditorChange[] newArray(int size) {
            return new EditorChange[size];
        }
    };
}
