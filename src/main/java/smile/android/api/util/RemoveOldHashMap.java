package smile.android.api.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map with a size budget (sizeOf, one per entry unless overridden) that drops the least
 * recently used entries when a put goes over it, telling entryEvicted about each.
 */
public class RemoveOldHashMap<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(16, 0.75f, true);
    private final int maxSize;
    private int size;

    public RemoveOldHashMap(int maxSize) {
        if (maxSize <= 0)
            throw new IllegalArgumentException("maxSize <= 0");
        this.maxSize = maxSize;
    }

    public synchronized V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        if (key == null || value == null)
            throw new NullPointerException("key == null || value == null");
        V previous;
        synchronized (this) {
            previous = map.put(key, value);
            size += sizeOf(key, value);
            if (previous != null)
                size -= sizeOf(key, previous);
        }
        trimToSize();
        return previous;
    }

    public synchronized V remove(Object key) {
        V previous = map.remove(key);
        if (previous != null)
            size -= sizeOfUnchecked(key, previous);
        return previous;
    }

    @SuppressWarnings("unchecked")
    private int sizeOfUnchecked(Object key, V value) {
        return sizeOf((K) key, value);
    }

    /**
     * The sum of sizeOf over the entries.
     */
    public synchronized int size() {
        return size;
    }

    public void evictAll() {
        while (true) {
            Map.Entry<K, V> eldest;
            synchronized (this) {
                Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
                if (!it.hasNext()) {
                    size = 0;
                    return;
                }
                eldest = it.next();
                it.remove();
                size -= sizeOf(eldest.getKey(), eldest.getValue());
            }
            entryEvicted(eldest.getKey(), eldest.getValue());
        }
    }

    private void trimToSize() {
        while (true) {
            Map.Entry<K, V> eldest;
            synchronized (this) {
                if (size <= maxSize || map.isEmpty())
                    return;
                Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
                eldest = it.next();
                it.remove();
                size -= sizeOf(eldest.getKey(), eldest.getValue());
            }
            entryEvicted(eldest.getKey(), eldest.getValue());
        }
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    /**
     * Called, outside the lock, for each entry dropped to keep within the budget; the entry is
     * already gone.
     */
    protected void entryEvicted(K key, V oldValue) {
    }
}
