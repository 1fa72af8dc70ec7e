/*
 * Holds one process-wide LibVLC instance, built lazily from the default shared preferences and
 * guarded by the class lock. getInstance creates it on first use, turning preference values into
 * LibVLC command-line options, and registers a listener that releases and rebuilds it when a
 * restart key changes. withInstance runs code against the current instance without creating one.
 * release unregisters the listener and frees the instance, so the next getInstance builds a fresh
 * one.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.util.Consumer;

import java.util.ArrayList;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class LibVlcManager {

    private static LibVLC libVlc;
    private static Context appContext;
    private static SharedPreferences.OnSharedPreferenceChangeListener restartListener;

    /**
     * Runs only with the class lock held and appContext already set. The options go to the LibVLC
     * constructor in list order, so each flag that takes a value is followed directly by it.
     */
    private static void createLibVlc() {
        Context context = appContext;
        // Read only so that LibVlcPreferences is loaded before the options are built
        int initFlag = LibVlcPreferences.initFlag;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList arrayList = new ArrayList();
        arrayList.add(sharedPreferences.getBoolean("enable_time_stretching_audio", Build.VERSION.SDK_INT >= 19) ? "--audio-time-stretch" : "--no-audio-time-stretch");
        arrayList.add("--avcodec-skiploopfilter");
        // i3 becomes the value after --avcodec-skiploopfilter; it stays -1 if the deblocking
        // preference is not a number.
        int i3 = -1;
        try {
            int deblocking = Integer.parseInt(sharedPreferences.getString("deblocking", "-1"));
            if (deblocking < 0) {
                // A negative setting picks the deblocking level from the device's CPU
                boolean hasArmV6 = false;
                VLCUtil.MachineSpecs specs = VLCUtil.getMachineSpecs();
                if (specs == null) {
                    // Without machine specs the negative preference value is passed through
                    // unchanged.
                    i3 = deblocking;
                } else {
                    if (specs.hasArmV6 && !specs.hasArmV7) {
                        hasArmV6 = true;
                    }
                    if (specs.hasMips) {
                        hasArmV6 = true;
                    }
                    // Example: a dual-core 1.0 GHz ARMv7 with bogoMIPS 1500 fails the first two
                    // tests and the processors > 2 test, so it gets 3. A quad-core 1.5 GHz device
                    // gets 1.
                    if (hasArmV6) {
                        i3 = 4;
                    } else if (specs.frequency >= 1200.0f && specs.processors > 2) {
                        i3 = 1;
                    } else if (!(specs.bogoMIPS >= 1200.0f)) {
                        i3 = 3;
                    } else if (specs.processors > 2) {
                        i3 = 1;
                    } else {
                        i3 = 3;
                    }
                }
            } else if (deblocking <= 4) {
                i3 = deblocking;
            } else {
                i3 = 3;
            }
        } catch (NumberFormatException e2) {
        }
        arrayList.add("" + i3);
        boolean frameSkip = sharedPreferences.getBoolean("enable_frame_skip", false);
        arrayList.add("--avcodec-skip-frame");
        arrayList.add(frameSkip ? "2" : "0");
        arrayList.add("--avcodec-skip-idct");
        arrayList.add(frameSkip ? "2" : "0");
        arrayList.add("--subsdec-encoding");
        arrayList.add(sharedPreferences.getString("subtitle_text_encoding", ""));
        arrayList.add("--stats");
        String networkCaching = sharedPreferences.getString("network_caching", "0");
        // Example: "90000" becomes 60000, and "-5" clamps to 0 and adds no option. An empty or
        // non-numeric string adds none either.
        try {
            if (networkCaching.length() > 0) {
                int caching = Integer.parseInt(networkCaching);
                if (caching > 60000) {
                    caching = 60000;
                } else if (caching < 0) {
                    caching = 0;
                }
                if (caching > 0) {
                    arrayList.add("--network-caching=" + caching);
                }
            }
        } catch (NumberFormatException e3) {
        }
        String chromaFormat = sharedPreferences.getString("chroma_format", "RV16");
        if (chromaFormat.equals("YV12")) {
            chromaFormat = "";
        }
        arrayList.add("--android-display-chroma");
        arrayList.add(chromaFormat);
        arrayList.add("--audio-resampler");
        String resampler = "soxr";
        // soxr is used unless the specs show fewer than two processors; with no specs it stays
        // soxr.
        VLCUtil.MachineSpecs machineSpecs = VLCUtil.getMachineSpecs();
        if (machineSpecs != null && machineSpecs.processors < 2) {
            resampler = "ugly";
        }
        arrayList.add(resampler);
        // i3 is reused here: before API 21 the session id is 0, otherwise AudioManager generates a
        // new one.
        if (Build.VERSION.SDK_INT < 21) {
            i3 = 0;
        } else {
            i3 = ((AudioManager) context.getSystemService("audio")).generateAudioSessionId();
        }
        arrayList.add("--audiotrack-session-id=" + i3);
        // Only 1 and 0 force a video output; other values, including the default -1, add no --vout
        // option.
        int opengl = Integer.parseInt(sharedPreferences.getString("opengl", "-1"));
        if (opengl == 1) {
            arrayList.add("--vout=gles2,none");
        } else if (opengl == 0) {
            arrayList.add("--vout=android_display,none");
        }
        arrayList.add(sharedPreferences.getBoolean("enable_verbose_mode", true) ? "-vv" : "-v");
        arrayList.add(sharedPreferences.getBoolean("casting_passthrough", false) ? "--sout-chromecast-audio-passthrough" : "--no-sout-chromecast-audio-passthrough");
        arrayList.add("--sout-chromecast-conversion-quality=" + sharedPreferences.getString("chromecast_transcoding_quality", "2"));
        arrayList.add("--sout-keep");
        libVlc = new LibVLC(context, arrayList);
    }

    /**
     * Lazily creates the shared instance under the class lock. The application context is stored
     * rather than the caller's context, since both the listener and release use it later.
     */
    public static LibVLC getInstance(Context context) {
        LibVLC d;
        synchronized (LibVlcManager.class) {
            if (libVlc == null) {
                appContext = context.getApplicationContext();
                createLibVlc();
                // Recreate LibVLC when a preference it was built from changes
                restartListener = (preferences, key) -> {
                    // Keys outside the restart set are ignored. For a restart key, release
                    // unregisters this listener and nulls libVlc, so getInstance builds a new
                    // instance and registers a new listener, all under the same lock.
                    if (LibVlcPreferences.getRestartKeys().contains(key)) {
                        synchronized (LibVlcManager.class) {
                            release();
                            getInstance(appContext);
                        }
                    }
                };
                // Held here: SharedPreferences keeps its listeners only weakly.
                PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(restartListener);
            }
            d = libVlc;
        }
        return d;
    }

    /**
     * Holds the lock while the consumer runs and calls it only if an instance exists. It never
     * creates one, so before getInstance or after release the consumer is skipped.
     */
    public static void withInstance(Consumer consumer) {
        synchronized (LibVlcManager.class) {
            LibVLC instance = libVlc;
            if (instance != null) {
                consumer.accept(instance);
            }
        }
    }

    /**
     * Before any getInstance both fields are null and this does nothing. Dialog callbacks are
     * cleared on the instance before it is released.
     */
    public static void release() {
        synchronized (LibVlcManager.class) {
            if (restartListener != null) {
                PreferenceManager.getDefaultSharedPreferences(appContext).unregisterOnSharedPreferenceChangeListener(restartListener);
                restartListener = null;
            }
            LibVLC instance = libVlc;
            if (instance != null) {
                Dialog.setCallbacks(instance, null);
                libVlc.release();
                libVlc = null;
            }
        }
    }
}
