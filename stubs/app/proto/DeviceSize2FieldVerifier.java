// Stand-in for the generated enum verifier of DeviceSize2's enum field (protobuf-lite Internal.EnumVerifier).
package app.proto;

final class DeviceSize2FieldVerifier {
    static final DeviceSize2FieldVerifier INSTANCE = new DeviceSize2FieldVerifier();
}
