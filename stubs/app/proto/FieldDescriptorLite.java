// Stand-in for protobuf-lite's FieldSet.FieldDescriptorLite (shaded into app.proto).
package app.proto;

interface FieldDescriptorLite {
    FieldType getLiteType();

    int getNumber();

    boolean isRepeated();
}
