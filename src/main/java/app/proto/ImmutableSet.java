/*
 * Abstract base for immutable sets, built from collections by hashing elements into an
 * open-addressing table sized by chooseTableSize. construct drops duplicates in place and returns
 * the shared empty set for zero elements or a singleton for one unique element. When duplicates
 * leave the table oversized it reruns on the unique elements; otherwise it builds a
 * RegularImmutableSet. equals compares as a Set by size and containment, and asList caches its
 * list view after the first call.
 */
package app.proto;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.CheckForNull;

public abstract class ImmutableSet extends ImmutableCollection implements Set {
    public static final int EMPTY_HASH_SEED;
    @CheckForNull
    private transient ImmutableList cachedAsList;

    static {
        EMPTY_HASH_SEED = 0;
    }

    ImmutableSet() {
    }

    // Smallest power of two whose 0.7 load factor still fits the requested size.
    static int chooseTableSize(int i) {
        // Sizes below 2 are treated as 2.
        int max = Math.max(i, 2);
        // Example: 10 gives highestOneBit(9)=8, doubled to 16, and 16×0.7=11.2 is at least 10, so
        // 16; for 12, 11.2 is too small and the loop goes on to 32.
        if (max < 751619276) {
            int highestOneBit = Integer.highestOneBit(max - 1);
            double d;
            do {
                highestOneBit += highestOneBit;
                d = (double) highestOneBit;
                Double.isNaN(d);
            } while (d * 0.7d < ((double) max));
            return highestOneBit;
        } else if (max < 1073741824) {
            // Large sizes are capped at 2^30, the largest positive int power of two; sizes of 2^30
            // or more throw.
            return 1073741824;
        } else {
            throw new IllegalArgumentException("collection too large");
        }
    }

    public static ImmutableSet copyOf(Collection collection) {
        // toArray supplies the array that construct overwrites as it compacts elements.
        Object[] toArray = collection.toArray();
        return construct(toArray.length, toArray);
    }

    private static ImmutableSet construct(int n, Object... elements) {
        Object element;
        if (n == 0) {
            return RegularImmutableSet.EMPTY;
        }
        if (n != 1) {
            int tableSize = chooseTableSize(n);
            Object[] table = new Object[tableSize];
            int mask = tableSize - 1;
            int uniqueCount = 0;
            int hashSum = 0;
            for (int index = 0; index < n; index++) {
                element = elements[index];
                ElementSanity.checkElement(element, index);
                int hashCode = element.hashCode();
                int smear = Hashing.smear(hashCode);
                // Probe until a free slot or an equal element is found.
                while (true) {
                    // The mask keeps slots in range because the table size is always a power of
                    // two.
                    int slot = smear & mask;
                    Object existing = table[slot];
                    if (existing != null) {
                        if (!existing.equals(element)) {
                            smear++;
                            continue;
                        }
                    } else {
                        // Each new element moves to the front of the array in first-seen order,
                        // and hashSum totals the raw hash codes.
                        elements[uniqueCount] = element;
                        table[slot] = element;
                        hashSum += hashCode;
                        uniqueCount++;
                    }
                    break;
                }
            }
            // Slots past the unique elements are cleared.
            Arrays.fill(elements, uniqueCount, n, null);
            if (uniqueCount == 1) {
                element = elements[0];
                element.getClass();
                return new SingletonImmutableSet(element);
            } else if (chooseTableSize(uniqueCount) < tableSize / 2) {
                return construct(uniqueCount, elements);
            } else {
                // The array is trimmed when unique elements fill less than three quarters of it.
                if (uniqueCount < (elements.length >> 1) + (elements.length >> 2)) {
                    elements = Arrays.copyOf(elements, uniqueCount);
                }
                return new RegularImmutableSet(elements, hashSum, table, mask, uniqueCount);
            }
        } else {
            element = elements[0];
            // getClass throws NullPointerException for a null sole element.
            element.getClass();
            return new SingletonImmutableSet(element);
        }
    }

    @Override
    public final boolean equals(@CheckForNull Object obj) {
        boolean result = true;
        if (obj == this) {
            return true;
        }
        if (obj instanceof ImmutableSet) {
            ImmutableSet immutableSet = (ImmutableSet) obj;
            // Hash codes are compared for a quick mismatch only when both sets report fast hash
            // codes; this base reports false, so only overriding subclasses get the shortcut.
            if (isHashCodeFast()) {
                boolean isHashCodeFast = immutableSet.isHashCodeFast();
                if (isHashCodeFast && hashCode() != immutableSet.hashCode()) {
                    return false;
                }
            }
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            // Exceptions from the other set's size or containment checks count as unequal.
            try {
                if (size() != set.size() || !containsAll(set)) {
                    result = false;
                }
            } catch (NullPointerException | ClassCastException unused) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    boolean isHashCodeFast() {
        return false;
    }

    @Override
    public int hashCode() {
        return Hashing.setHash(this);
    }

    @Override
    public Iterator iterator() {
        return createIterator();
    }

    public ImmutableList asList() {
        // Built on first call and cached; the field is transient, so a deserialized set builds it
        // again.
        ImmutableList immutableList = this.cachedAsList;
        if (immutableList != null) {
            return immutableList;
        }
        ImmutableList createAsList = createAsList();
        this.cachedAsList = createAsList;
        return createAsList;
    }

    public abstract UnmodifiableIterator createIterator();

    ImmutableList createAsList() {
        // The list is built over a fresh array of this set's elements.
        Object[] array = toArray();
        int seed = ImmutableList.EMPTY_HASH_SEED;
        return ImmutableList.construct(array, array.length);
    }
}
