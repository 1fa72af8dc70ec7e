// Stand-in for Guava's RegularImmutableSet (shaded into app.proto): the set ImmutableSet builds from unique elements.
package app.proto;

import java.util.NoSuchElementException;

final class RegularImmutableSet extends ImmutableSet {
    static final RegularImmutableSet EMPTY = new RegularImmutableSet(new Object[0], 0, new Object[0], 0, 0);
    private final Object[] elements;
    private final int hashCode;
    private final int size;

    // the hash table and mask only speed up contains() in Guava; the stand-in scans the elements
    RegularImmutableSet(Object[] elements, int hashCode, Object[] table, int mask, int size) {
        this.elements = elements;
        this.hashCode = hashCode;
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    boolean isHashCodeFast() {
        return true;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public UnmodifiableIterator createIterator() {
        return new UnmodifiableIterator() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public Object next() {
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return elements[next++];
            }
        };
    }
}
