// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
// Names the type of the selection keys (here only Long keys are used).
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {
  private final Class<K> type;

  private StorageStrategy(Class<K> type) {
    this.type = type;
  }

  public static StorageStrategy<Long> createLongStorage() {
    return new StorageStrategy<>(Long.class);
  }
}
