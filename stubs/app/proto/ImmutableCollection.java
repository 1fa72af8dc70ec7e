// Stand-in for Guava's ImmutableCollection (shaded into app.proto).
package app.proto;

import java.util.AbstractCollection;

abstract class ImmutableCollection extends AbstractCollection {
}
