package unnamed;

import java.util.Vector;

/**
 * The list of DebugLog's entries, in the order they were added.
 */
final class LogBuffer {

    private final Vector items;

    LogBuffer(int capacity) {
        items = new Vector(capacity);
    }

    void add(Object item) {
        items.addElement(item);
    }

    int size() {
        return items.size();
    }

    /**
     * Keeps the first n entries; 0 clears the list.
     */
    void truncate(int n) {
        items.setSize(n);
    }

    /**
     * Fills a, which must hold size() entries, and returns it.
     */
    Object[] toArray(Object[] a) {
        items.copyInto(a);
        return a;
    }
}
