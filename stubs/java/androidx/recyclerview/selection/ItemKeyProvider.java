// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
// Maps between the rows of a RecyclerView and the keys a SelectionTracker selects by.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
  private final int scope;

  protected ItemKeyProvider(int scope) {
    this.scope = scope;
  }

  /** The key of the row at this adapter position. */
  public abstract K getKey(int position);

  /** The position of the row with this key, or RecyclerView.NO_POSITION. */
  public abstract int getPosition(K key);
}
