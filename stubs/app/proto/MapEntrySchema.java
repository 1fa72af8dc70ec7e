// Stand-in for protobuf-lite's MapEntrySchema (shaded into app.proto); the stand-in builds no schemas.
package app.proto;

interface MapEntrySchema {
}
