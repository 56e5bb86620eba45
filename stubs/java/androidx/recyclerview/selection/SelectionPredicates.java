// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
package androidx.recyclerview.selection;

public final class SelectionPredicates {
  private SelectionPredicates() {
  }

  /** Every row may be selected and deselected. */
  public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
    return new SelectionTracker.SelectionPredicate<K>() {
      @Override
      public boolean canSetStateForKey(K key, boolean nextState) {
        return true;
      }
    };
  }
}
