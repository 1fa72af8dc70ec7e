// Stand-in for Guava's Hashing (smear) and Sets.hashCodeImpl (setHash), shaded into app.proto.
package app.proto;

import java.util.Set;

final class Hashing {
    private Hashing() {
    }

    // spreads the bits of a hash code so that a power-of-two table uses them all
    static int smear(int hashCode) {
        return 0x1b873593 * Integer.rotateLeft(hashCode * 0xcc9e2d51, 15);
    }

    // the Set contract: the sum of the element hash codes
    static int setHash(Set<?> set) {
        int hash = 0;
        for (Object element : set) {
            hash += element != null ? element.hashCode() : 0;
        }
        return hash;
    }
}
