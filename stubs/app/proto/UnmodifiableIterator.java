// Stand-in for Guava's UnmodifiableIterator (shaded into app.proto).
package app.proto;

import java.util.Iterator;

abstract class UnmodifiableIterator implements Iterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
