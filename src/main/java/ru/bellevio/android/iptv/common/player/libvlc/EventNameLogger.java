/*
 * Maps LibVLC MediaPlayer event types to readable names from a static SparseArray that each
 * constructor call fills with the same seventeen entries. onEvent returns at once for the frequent
 * TimeChanged, PositionChanged and Buffering types. For any other type it resolves the name, and
 * for ESSelected it also branches on the kind of elementary stream.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.util.SparseArray;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

class EventNameLogger implements MediaPlayer.EventListener {

    /**
     * Static, so all instances share it; before the first construction every lookup returns null.
     * PlayerEventHandler's static initializer constructs one to fill it.
     */
    private static SparseArray eventNames = new SparseArray();

    EventNameLogger() {
        eventNames.put(256, "MediaChanged");
        eventNames.put(258, "Opening");
        eventNames.put(259, "Buffering");
        eventNames.put(260, "Playing");
        eventNames.put(261, "Paused");
        eventNames.put(262, "Stopped");
        eventNames.put(265, "EndReached");
        eventNames.put(266, "EncounteredError");
        eventNames.put(267, "TimeChanged");
        eventNames.put(268, "PositionChanged");
        eventNames.put(269, "SeekableChanged");
        eventNames.put(270, "PausableChanged");
        eventNames.put(273, "LengthChanged");
        eventNames.put(274, "Vout");
        eventNames.put(276, "ESAdded");
        eventNames.put(277, "ESDeleted");
        eventNames.put(278, "ESSelected");
    }

    @Override
    public void onEvent(AbstractVLCEvent abstractVLCEvent) {
        MediaPlayer.Event event = (MediaPlayer.Event)abstractVLCEvent;
        // 267, 268 and 259 are TimeChanged, PositionChanged and Buffering in the table; they
        // return before any lookup.
        if (event.type == 267 || event.type == 268 || event.type == 259) {
            return;
        }

        String eventName = (String) eventNames.get(event.type);
        // Types absent from the table get a numbered placeholder, e.g. 263 gives "unknown (263)".
        if (eventName == null) {
            eventName = "unknown (" + event.type + ")";
        }

        // ES-changed type 0 is handled as audio, 1 as video, 2 as text and -1 as unknown; any
        // other value falls to the empty default.
        if (event.type == 278) {
            int esChangedType = event.getEsChangedType();
            switch (esChangedType) {
                case 0:
                    new StringBuilder().append(eventName).append(" audio").toString();
                    break;
                case 2:
                    new StringBuilder().append(eventName).append(" text").toString();
                    break;
                case 1:
                    new StringBuilder().append(eventName).append(" video").toString();
                    break;
                case -1:
                    new StringBuilder().append(eventName).append(" unknown").toString();
                    break;
                default:
            }
        }
    }
}
