// Stand-in for protobuf-lite's ByteString (shaded into app.proto); FieldSet only tests for it.
package app.proto;

abstract class ByteString {
}
