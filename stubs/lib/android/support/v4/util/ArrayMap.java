// Stand-in for the support library's ArrayMap, over the framework's android.util.ArrayMap (which
// is final, so it is held rather than extended).
package android.support.v4.util;

public class ArrayMap<K, V> {

    private final android.util.ArrayMap<K, V> map;

    public ArrayMap(int capacity) {
        map = new android.util.ArrayMap<>(capacity);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public void clear() {
        map.clear();
    }
}
