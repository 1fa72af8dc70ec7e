// Stand-in for protobuf-lite's Schema (shaded into app.proto); the stand-in builds no schemas.
package app.proto;

interface Schema {
}
