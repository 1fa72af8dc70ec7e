/*
 * Parcelable start options for the player: a position, a three-state paused flag and an optional
 * callback that is never written to the parcel.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Может хранить callback.
 */
public class PlayerStartParams implements Parcelable {
    /**
     * -1 means no start position was given.
     */
    public long position = -1;
    /**
     * null means unset, as opposed to true or false.
     */
    public Boolean paused;

    @Nullable
    public final Runnable callback;

    public PlayerStartParams() {
        callback = null;
    }

    /**
     * Copies position and paused from startParams when given; the callback always comes from
     * playRunnable.
     */
    public PlayerStartParams(@Nullable PlayerStartParams startParams, @Nullable Runnable playRunnable) {
        if (startParams != null) {
            position = startParams.position;
            paused = startParams.paused;
        }
        callback = playRunnable;
    }

    /**
     * Reads fields in the order writeToParcel writes them; -1 becomes null. The callback is always
     * null after unparceling.
     */
    protected PlayerStartParams(Parcel in) {
        position = in.readLong();
        int v = in.readInt();
        paused = v == -1 ? null : v == 1;
        callback = null;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "{position=" + position + ", paused=" + paused + "}";
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(position);
        // null, true and false are written as -1, 1 and 0.
        parcel.writeInt(paused == null ? -1 : paused ? 1 : 0);
    }

    public static final Creator CREATOR = new Creator() {
        public PlayerStartParams createFromParcel(Parcel in) {
            return new PlayerStartParams(in);
        }

        public PlayerStartParams[] newArray(int size) {
            return new PlayerStartParams[size];
        }
    };
}
