// Stand-in for the generated enum verifier of DeviceSize's enum field (protobuf-lite Internal.EnumVerifier).
package app.proto;

final class DeviceSizeFieldVerifier {
    static final DeviceSizeFieldVerifier INSTANCE = new DeviceSizeFieldVerifier();
}
