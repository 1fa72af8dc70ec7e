// Stand-in for protobuf-lite's SmallSortedMap (shaded into app.proto); the array size is not used.
package app.proto;

final class SmallSortedMap extends FieldMap {
    SmallSortedMap(int arraySize) {
    }
}
