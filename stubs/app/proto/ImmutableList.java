// Stand-in for Guava's ImmutableList (shaded into app.proto): a fixed list over a copy of the array.
package app.proto;

import java.util.AbstractList;
import java.util.Arrays;

final class ImmutableList extends AbstractList {
    static final int EMPTY_HASH_SEED = 0;
    private final Object[] elements;

    private ImmutableList(Object[] elements) {
        this.elements = elements;
    }

    static ImmutableList construct(Object[] array, int length) {
        return new ImmutableList(Arrays.copyOf(array, length));
    }

    @Override
    public Object get(int index) {
        return elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
