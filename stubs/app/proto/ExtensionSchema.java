// Stand-in for protobuf-lite's ExtensionSchema (shaded into app.proto); the stand-in builds no schemas.
package app.proto;

interface ExtensionSchema {
}
