// Stand-in for Guava's SingletonImmutableSet (shaded into app.proto).
package app.proto;

/**
 * Holds one element with a size of 1 and iterates it through SingletonIterator; the constructor
 * stores null unchecked, unlike Guava, which rejects it.
 */
final class SingletonImmutableSet extends ImmutableSet {
    private final Object element;

    SingletonImmutableSet(Object element) {
        this.element = element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public UnmodifiableIterator createIterator() {
        return new SingletonIterator(element);
    }
}
