// Stand-in for protobuf-lite's MessageLite (shaded into app.proto); no serialization.
package app.proto;

interface MessageLite {
}
