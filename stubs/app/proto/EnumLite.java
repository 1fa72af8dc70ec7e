// Stand-in for protobuf-lite's Internal.EnumLite (shaded into app.proto).
package app.proto;

interface EnumLite {
}
