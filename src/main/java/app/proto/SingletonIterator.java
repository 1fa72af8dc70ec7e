/*
 * Iterator over exactly one value: hasNext stays true until next returns the value once, and later
 * next calls throw NoSuchElementException.
 */
package app.proto;

import java.util.NoSuchElementException;

final class SingletonIterator extends UnmodifiableIterator {
    boolean consumed;
    final Object value;

    SingletonIterator(Object obj) {
        // A null value is stored and returned as is.
        this.value = obj;
    }

    @Override
    public final boolean hasNext() {
        return !this.consumed;
    }

    @Override
    public final Object next() {
        if (!this.consumed) {
            this.consumed = true;
            return this.value;
        }
        throw new NoSuchElementException();
    }
}
