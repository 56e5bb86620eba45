// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
// Tells the SelectionTracker which row (position and key) a touch event falls on.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

  /** The row under the event, or null when the event is not over a row. */
  public abstract ItemDetails<K> getItemDetails(MotionEvent e);

  public abstract static class ItemDetails<K> {
    public abstract int getPosition();

    public abstract K getSelectionKey();
  }
}
