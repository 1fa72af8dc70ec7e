package epg.core.storage.cursor;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A channel's programmes (a cursor sorted by start time) split into local calendar days, read
 * through one shared position. Times are read with the channel's time shift added.
 */
public class ProgramList {

    private Cursor cursor;
    private long timeShift;
    private int startColumn;
    private int endColumn;
    private int titleColumn;
    private int subtitleColumn;
    private int descriptionColumn;
    private int categoriesColumn;
    private int iconColumn;
    private int idColumn;
    /** Local midnight of each day that has programmes, and the position of its first one. */
    private long[] dayStarts;
    private int[] firstPositions;

    public ProgramList() {
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            startColumn = cursor.getColumnIndexOrThrow("start_time");
            endColumn = cursor.getColumnIndexOrThrow("end_time");
            titleColumn = cursor.getColumnIndexOrThrow("title");
            subtitleColumn = cursor.getColumnIndexOrThrow("subtitle");
            descriptionColumn = cursor.getColumnIndexOrThrow("description");
            categoriesColumn = cursor.getColumnIndexOrThrow("categories");
            iconColumn = cursor.getColumnIndexOrThrow("icon");
            idColumn = cursor.getColumnIndexOrThrow("_id");
        }
        dayStarts = null;
    }

    public void loadFrom(Cursor cursor) {
        setCursor(cursor);
    }

    /** The shift moves programmes between days, so the days are split again. */
    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
        dayStarts = null;
    }

    public void applySettings(long timeShift) {
        setTimeShift(timeShift);
    }

    private static long localMidnight(long time, Calendar calendar) {
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void splitDays() {
        if (dayStarts != null) {
            return;
        }
        List<Long> starts = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int count = cursor != null ? cursor.getCount() : 0;
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            long day = localMidnight(getStartTime(), calendar);
            if (starts.isEmpty() || starts.get(starts.size() - 1).longValue() != day) {
                starts.add(day);
                positions.add(i);
            }
        }
        positions.add(count);
        dayStarts = new long[starts.size()];
        firstPositions = new int[positions.size()];
        for (int i = 0; i < dayStarts.length; i++) {
            dayStarts[i] = starts.get(i);
        }
        for (int i = 0; i < firstPositions.length; i++) {
            firstPositions[i] = positions.get(i);
        }
    }

    public int getDayCount() {
        splitDays();
        return dayStarts.length;
    }

    /** The day holding time, or a negative value when no programme starts that day. */
    public int getDayIndex(long time) {
        splitDays();
        int index = Arrays.binarySearch(dayStarts, localMidnight(time, Calendar.getInstance()));
        return index >= 0 ? index : -1;
    }

    /** Local midnight starting the day, or -1 for a day out of range (such as -1). */
    public long getDayStart(int day) {
        splitDays();
        return day >= 0 && day < dayStarts.length ? dayStarts[day] : -1;
    }

    /** The position of the day's first programme; for the day after the last, the row count. */
    public int getFirstPositionOfDay(int day) {
        splitDays();
        return firstPositions[Math.max(0, Math.min(day, firstPositions.length - 1))];
    }

    public int getFirstProgramIndex(int day) {
        return getFirstPositionOfDay(day);
    }

    /** The position in [from, to) of the programme airing at time, or -1. */
    public int findPosition(long time, int from, int to) {
        int low = from;
        int high = to - 1;
        int found = -1;
        // The last programme starting at or before time is the only candidate.
        while (low <= high) {
            int middle = (low + high) >>> 1;
            moveToPosition(middle);
            if (getStartTime() <= time) {
                found = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return found >= 0 && moveToPosition(found) && getEndTime() > time ? found : -1;
    }

    public int findProgramIndex(long time, int from, int to) {
        return findPosition(time, from, to);
    }

    public boolean moveToPosition(int position) {
        return cursor != null && cursor.moveToPosition(position);
    }

    public long getStartTime() {
        return cursor.getLong(startColumn) + timeShift;
    }

    public long getEndTime() {
        return cursor.getLong(endColumn) + timeShift;
    }

    public String getTitle() {
        return cursor.getString(titleColumn);
    }

    public String getSubtitle() {
        return cursor.getString(subtitleColumn);
    }

    public String getDescription() {
        return cursor.getString(descriptionColumn);
    }

    /** Categories are stored one per line; never null. */
    public List<String> getGenres() {
        String categories = cursor.getString(categoriesColumn);
        return categories == null || categories.isEmpty()
                ? Collections.emptyList() : Arrays.asList(categories.split("\n"));
    }

    /** The first category, or null. */
    public String getGenre() {
        List<String> genres = getGenres();
        return genres.isEmpty() ? null : genres.get(0);
    }

    public String getCategory() {
        return getGenre();
    }

    public String getIconUrl() {
        return cursor.getString(iconColumn);
    }

    public long getId() {
        return cursor.getLong(idColumn);
    }

    /** Elapsed part of the programme at now, 0..max. */
    public int getProgress(long now, int max) {
        long start = getStartTime();
        long end = getEndTime();
        if (now >= end) {
            return max;
        }
        return now <= start ? 0 : (int) ((now - start) * max / (end - start));
    }
}
