// Stand-in for protobuf-lite's MessageInfoFactory (shaded into app.proto).
package app.proto;

interface MessageInfoFactory {
    MessageInfo messageInfoFor(Class cls);
}
