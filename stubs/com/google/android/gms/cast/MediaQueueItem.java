// Stand-in for the Cast SDK's MediaQueueItem (D3): the item the stand-in receiver is playing.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    public MediaQueueItem(MediaInfo media) {
        this.media = media;
    }
}
