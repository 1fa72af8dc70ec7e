/*
 * A parcelable playlist record holding an id, name, url, string extras and an optional
 * CatchupInfo. Instances come from the constructor, from a Parcel, or from Builder. Builder
 * mutates one Playlist in place and hands it back from build. It runs
 * CatchupHelper.parseCatchupParams after setName and setSource, and its notifying flag keeps
 * setters that are called during that parse from starting another one.
 */
package ru.bellevio.android.iptv.common.loader;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Arrays;

import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import lib.iptv.core.text.Constants;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;

public class Playlist implements Parcelable {

    private long id;
    private String name;
    private String url;
    private String[] extras;
    private CatchupInfo source;

    /**
     * Rebuilds through the Parcel constructor, which reads fields in the same order writeToParcel
     * writes them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Playlist(long id, String name, String url, String[] extras, CatchupInfo source) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.extras = extras;
        this.source = source;
    }

    protected Playlist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
        extras = in.createStringArray();
        // -1 marks absent catchup info and leaves source null. Otherwise the mode id, pattern and
        // days follow in that order, and the mode id is passed to ImportMode.fromValue.
        int catchupId = in.readInt();
        if (catchupId != -1) {
            ImportMode mode = ImportMode.fromValue(catchupId);
            String catchupSource = in.readString();
            int catchupDays = in.readInt();
            source = new CatchupInfo(mode, catchupSource, catchupDays);
        }
    }

    public static Builder builder() {
        // Defaults: id -1, null name and url, Constants.NO_EXTRAS as extras and no catchup source.
        return new Builder(new Playlist(-1L, null, null, Constants.NO_EXTRAS, null));
    }

    public static Builder newBuilder() {
        return builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        } else {
            Playlist playlist = (Playlist) o;
            // All five fields take part, and extras are compared element by element rather than by
            // array identity.
            return playlist.id == this.id && CommonUtils.areEqual(this.name, playlist.name) && CommonUtils.areEqual(this.url, playlist.url) && Arrays.equals(this.extras, playlist.extras) && CommonUtils.areEqual(this.source, playlist.source);
        }
    }

    @Nullable
    public CatchupInfo getSource() {
        return source;
    }

    /**
     * Returns the same field as getSource.
     */
    @Nullable
    public CatchupInfo getCatchup() {
        return source;
    }

    @Override
    public int hashCode() {
        // Only id, name and extras feed the hash, which stays consistent with equals because equal
        // playlists agree on these. Example: id 0, null name and null extras give result 54, then
        // (0 * 54 + 17) * 0 = 0, since Arrays.hashCode(null) is 0.
        int result = (int) this.id * 17 + 37 + 17;
        return ((this.name == null ? 0 : this.name.hashCode()) * result + 17) * Arrays.hashCode(this.extras);
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String[] getExtras() {
        return extras;
    }

    /**
     * The EPG URLs kept with the playlist (its extras); may be null.
     */
    public String[] getTvgUrls() {
        // Returns the same array as getExtras, without copying.
        return extras;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeStringArray(this.extras);
        // Catchup info is written as mode id, pattern and days, or as the single int -1 when
        // absent, matching what the Parcel constructor reads.
        if (this.source != null) {
            dest.writeInt(source.getMode().getId());
            dest.writeString(source.getPattern());
            dest.writeInt(source.getDays());
        } else {
            dest.writeInt(-1);
        }
    }

    /**
     * Mutates a single Playlist; build returns that same instance, so setters called after build
     * still change it.
     */
    public static class Builder {
        private final Playlist playlist;
        /**
         * True while parseCatchupParams runs, so setName or setSource called during parsing return
         * without starting another parse.
         */
        private boolean notifying;

        protected Builder(Playlist playlist) {
            this.playlist = playlist;
        }

        private Builder notifyChanged() {
            try {
                this.notifying = true;
                // The finally block clears the flag even if parsing throws, so later setters parse
                // again.
                CatchupHelper.parseCatchupParams(this);
            } finally {
                this.notifying = false;
            }

            return this;
        }

        public Playlist build() {
            return playlist;
        }

        public CatchupInfo getSource() {
            return playlist.source;
        }

        public String getName() {
            return playlist.name;
        }

        /**
         * Stores the source, then reparses unless a parse is already running.
         */
        public Builder setSource(CatchupInfo info) {
            playlist.source = info;
            if (this.notifying) {
                return this;
            } else {
                try {
                    this.notifying = true;
                    CatchupHelper.parseCatchupParams(this);
                } finally {
                    this.notifying = false;
                }

                return this;
            }
        }

        /**
         * setId and setUrl never trigger a catchup parse.
         */
        public Builder setId(long id) {
            this.playlist.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            this.playlist.url = url;
            return this;
        }

        public Builder setName(String name) {
            this.playlist.name = name;
            if (this.notifying) {
                return this;
            } else {
                return this.notifyChanged();
            }
        }
    }
}
