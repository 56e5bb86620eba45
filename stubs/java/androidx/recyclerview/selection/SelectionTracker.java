// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
// Keeps the set of selected keys of a RecyclerView: a long press on a row selects it, and while
// anything is selected a tap on a row toggles it (the tap then does not reach the row's own click
// listener). Changes rebind the affected rows and are reported to the observers.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
  private final RecyclerView recyclerView;
  private final ItemKeyProvider<K> keyProvider;
  private final ItemDetailsLookup<K> detailsLookup;
  private final SelectionPredicate<K> predicate;
  private final Selection<K> selection = new Selection<>();
  private final List<SelectionObserver<K>> observers = new ArrayList<>();

  SelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
      ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
    this.recyclerView = recyclerView;
    this.keyProvider = keyProvider;
    this.detailsLookup = detailsLookup;
    this.predicate = predicate;
  }

  public void addObserver(SelectionObserver<K> observer) {
    observers.add(observer);
  }

  public boolean isSelected(K key) {
    return selection.contains(key);
  }

  public Selection<K> getSelection() {
    return selection;
  }

  /** Returns false when nothing was selected. */
  public boolean clearSelection() {
    if (selection.size() == 0) {
      return false;
    }
    List<K> old = new ArrayList<>(selection.keys);
    selection.keys.clear();
    for (K key : old) {
      rebind(key);
    }
    notifyChanged();
    return true;
  }

  boolean hasSelection() {
    return selection.size() > 0;
  }

  void toggle(K key) {
    boolean next = !selection.contains(key);
    if (!predicate.canSetStateForKey(key, next)) {
      return;
    }
    if (next) {
      selection.keys.add(key);
    } else {
      selection.keys.remove(key);
    }
    rebind(key);
    notifyChanged();
  }

  private void rebind(K key) {
    int position = keyProvider.getPosition(key);
    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    if (position != RecyclerView.NO_POSITION && adapter != null) {
      adapter.notifyItemChanged(position);
    }
  }

  private void notifyChanged() {
    for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
      observer.onSelectionChanged();
    }
  }

  /** The key of the row under the event, or null. */
  private K keyAt(MotionEvent e) {
    ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
    return details == null ? null : details.getSelectionKey();
  }

  /** Watches the RecyclerView's touches: long press selects, taps toggle while selecting. */
  private final class TouchHandler extends GestureDetector.SimpleOnGestureListener
      implements RecyclerView.OnItemTouchListener {
    private final GestureDetector detector;
    // set when the gesture changed the selection, so its ACTION_UP is kept from the row
    private boolean consumed;

    TouchHandler() {
      detector = new GestureDetector(recyclerView.getContext(), this);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      K key = keyAt(e);
      if (key != null) {
        if (!isSelected(key)) {
          toggle(key);
        }
        consumed = true;
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (hasSelection()) {
        K key = keyAt(e);
        if (key != null) {
          toggle(key);
          consumed = true;
        }
      }
      return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
        consumed = false;
      }
      detector.onTouchEvent(e);
      return consumed && e.getActionMasked() == MotionEvent.ACTION_UP;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
      detector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
  }

  public abstract static class SelectionObserver<K> {
    public void onSelectionChanged() {
    }
  }

  public abstract static class SelectionPredicate<K> {
    public abstract boolean canSetStateForKey(K key, boolean nextState);
  }

  public static final class Builder<K> {
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

    public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
        ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
      this.recyclerView = recyclerView;
      this.keyProvider = keyProvider;
      this.detailsLookup = detailsLookup;
    }

    public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
      this.predicate = predicate;
      return this;
    }

    public SelectionTracker<K> build() {
      SelectionTracker<K> tracker = new SelectionTracker<>(recyclerView, keyProvider, detailsLookup, predicate);
      recyclerView.addOnItemTouchListener(tracker.new TouchHandler());
      return tracker;
    }
  }
}
