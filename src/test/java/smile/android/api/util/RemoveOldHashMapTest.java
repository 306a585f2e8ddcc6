package smile.android.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The size budget: a put over it drops the least recently used entries (a get counts as a use),
 * each one told to entryEvicted, and a replaced value gives back its size.
 */
public class RemoveOldHashMapTest {

    private final List<String> evicted = new ArrayList<>();

    private final RemoveOldHashMap<String, String> map = new RemoveOldHashMap<String, String>(10) {
        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }

        @Override
        protected void entryEvicted(String key, String oldValue) {
            evicted.add(key);
        }
    };

    @Test
    public void dropsTheLeastRecentlyUsedOverTheBudget() {
        map.put("a", "1234");
        map.put("b", "1234");
        assertNotNull(map.get("a"));
        map.put("c", "123");
        assertEquals(List.of("b"), evicted);
        assertNull(map.get("b"));
        assertEquals(7, map.size());

        map.put("a", "1");
        assertEquals(4, map.size());
        map.evictAll();
        assertEquals(List.of("b", "c", "a"), evicted);
        assertEquals(0, map.size());
    }

    @Test
    public void anEntryLargerThanTheBudgetDoesNotStay() {
        map.put("a", "12");
        map.put("big", "12345678901");
        assertEquals(List.of("a", "big"), evicted);
        assertEquals(0, map.size());
    }
}
