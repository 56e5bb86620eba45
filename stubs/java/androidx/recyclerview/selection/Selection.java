// Stand-in for androidx.recyclerview:recyclerview-selection, which the registry does not serve.
// The keys selected at present, in the order they were selected.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {
  final Set<K> keys = new LinkedHashSet<>();

  Selection() {
  }

  public int size() {
    return keys.size();
  }

  public boolean contains(K key) {
    return keys.contains(key);
  }

  @Override
  public Iterator<K> iterator() {
    return keys.iterator();
  }
}
