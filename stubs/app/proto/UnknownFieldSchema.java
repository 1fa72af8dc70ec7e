// Stand-in for protobuf-lite's UnknownFieldSchema (shaded into app.proto); the stand-in builds no schemas.
package app.proto;

interface UnknownFieldSchema {
}
