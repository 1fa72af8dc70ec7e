/*
 * Holds one programme's texts, times, id, genre list and icon URL and carries them through a
 * Parcel. The Parcel constructor reads the fields in the order writeToParcel writes them and
 * passes them through the main constructor, so the genre list is copied and kept non-null on both
 * paths. getProgress maps a given time onto 0..max across the programme's start and end times.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A programme as shown by ProgramInfoDialog, passed in its arguments.
 */
public class ProgramDetails implements Parcelable {

    private final String title;
    private final String description;
    private final String genre;
    private final long startTime;
    private final long endTime;
    private final long id;
    private final List<String> genres;
    private final String iconUrl;

    public ProgramDetails(String title, String description, String genre, long startTime, long endTime,
                          long id, List<String> genres, String iconUrl) {
        this.title = title;
        this.description = description;
        this.genre = genre;
        this.startTime = startTime;
        this.endTime = endTime;
        this.id = id;
        // A copy is stored, so later changes to the caller's list don't show here; null becomes an
        // empty list.
        this.genres = genres != null ? new ArrayList<>(genres) : new ArrayList<>();
        this.iconUrl = iconUrl;
    }

    protected ProgramDetails(Parcel in) {
        // The read order has to match writeToParcel exactly: three strings, three longs, the list,
        // then the icon URL.
        this(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong(),
                in.createStringArrayList(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(genre);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(id);
        dest.writeStringList(genres);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProgramDetails> CREATOR = new Creator<ProgramDetails>() {
        @Override
        public ProgramDetails createFromParcel(Parcel in) {
            return new ProgramDetails(in);
        }

        @Override
        public ProgramDetails[] newArray(int size) {
            return new ProgramDetails[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGenre() {
        return genre;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    /** Never null. */
    public List<String> getGenres() {
        // Returns the stored list itself, so changing it changes this object.
        return genres;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** Elapsed part at now, 0..max. */
    public int getProgress(long now, int max) {
        if (now >= endTime) {
            return max;
        }
        // With start 1000, end 2000, now 1500 and max 100 the result is 500 * 100 / 1000 = 50; the
        // product is computed in long before dividing, and the division is reached only when end
        // is greater than start, so it never divides by zero.
        return now <= startTime ? 0 : (int) ((now - startTime) * max / (endTime - startTime));
    }
}
