// Stand-in for the marker argument of the shaded protobuf-lite builders' constructors.
package app.proto;

final class BuilderTag {
    private BuilderTag() {
    }
}
