// Stand-in for org.videolan.libvlc.util.VLCUtil of LibVLC 3.x (libvlc-all): the machine specs LibVLC's
// options are tuned by, taken from the JVM instead of /proc/cpuinfo (clock and BogoMIPS stay unknown).
package org.videolan.libvlc.util;

public class VLCUtil {

    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public float bogoMIPS = -1;
        public int processors;
        public float frequency = -1;
    }

    public static MachineSpecs getMachineSpecs() {
        MachineSpecs specs = new MachineSpecs();
        String arch = System.getProperty("os.arch", "");
        specs.hasArmV7 = arch.startsWith("arm") || arch.startsWith("aarch64");
        specs.hasArmV6 = specs.hasArmV7;
        specs.hasMips = arch.startsWith("mips");
        specs.processors = Runtime.getRuntime().availableProcessors();
        return specs;
    }
}
