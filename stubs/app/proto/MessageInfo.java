// Stand-in for protobuf-lite's MessageInfo (shaded into app.proto).
package app.proto;

interface MessageInfo {
    boolean isProto3();

    int getFlags();

    MessageLite getDefaultInstance();
}
