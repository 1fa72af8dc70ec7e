// Stand-in for protobuf-lite's SchemaFactory interface (shaded into app.proto).
package app.proto;

interface SchemaFactoryInterface {
    Schema createSchema(Class cls);
}
