// Stand-in for protobuf-lite's MessageLiteOrBuilder (shaded into app.proto).
package app.proto;

interface MessageLiteOrBuilder {
}
