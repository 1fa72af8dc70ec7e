// Stand-in for protobuf-lite's WireFormat.FieldType (shaded into app.proto): the one constant app/proto names.
package app.proto;

enum FieldType {
    DOUBLE(JavaType.DOUBLE);

    private final JavaType javaType;

    FieldType(JavaType javaType) {
        this.javaType = javaType;
    }

    JavaType getJavaType() {
        return javaType;
    }
}
