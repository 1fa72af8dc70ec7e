// Stand-in for org.videolan.libvlc.interfaces.IMedia of LibVLC 3.x (libvlc-all): meta ids and the track
// types the project reads.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {

    Uri getUri();

    void release();

    void setEventListener(EventListener listener);

    interface EventListener {
    }

    class Meta {
        public static final int Title = 0;
        public static final int Setting = 9;
        public static final int ArtworkURL = 15;
    }

    abstract class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public final int type;
        public final int id;
        public final String language;

        protected Track(int type, int id, String language) {
            this.type = type;
            this.id = id;
            this.language = language;
        }
    }

    class AudioTrack extends Track {
        public AudioTrack(int id, String language) {
            super(Type.Audio, id, language);
        }
    }

    class SubtitleTrack extends Track {
        public SubtitleTrack(int id, String language) {
            super(Type.Text, id, language);
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;
        public final int orientation;
        public final int sarNum;
        public final int sarDen;

        /**
         * Orientation is fixed at 0 and the sample aspect ratio at 1:1 here, whereas LibVLC's
         * tracks carry the values the demuxer reports.
         */
        public VideoTrack(int id, int width, int height) {
            super(Type.Video, id, null);
            this.width = width;
            this.height = height;
            this.orientation = 0;
            this.sarNum = 1;
            this.sarDen = 1;
        }
    }
}
