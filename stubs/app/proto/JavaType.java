// Stand-in for protobuf-lite's WireFormat.JavaType (shaded into app.proto), in the order FieldSet's ordinal switch reads.
package app.proto;

enum JavaType {
    INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, BYTE_STRING, ENUM, MESSAGE
}
