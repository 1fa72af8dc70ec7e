// Stand-in for protobuf-lite's ListFieldSchema (shaded into app.proto); the stand-in builds no schemas.
package app.proto;

interface ListFieldSchema {
}
