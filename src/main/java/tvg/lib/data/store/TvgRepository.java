package tvg.lib.data.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import epg.core.model.program.ProgramInfo;
import lib.core.util.model.index.TvgIndex;
import ru.bellevio.android.tvg.provider.TvgDatabase;
import tvg.lib.model.program.TvgChannel;

/**
 * Reads the committed guide: finds a channel's guide channel and its programmes, with the
 * channel's time shift applied to the times it returns.
 */
public class TvgRepository {

    private static final long DAY_MS = 86400000L;
    /** Past programmes given to the player, enough for any catch-up archive. */
    private static final long HISTORY_MS = 14 * DAY_MS;
    /** Title of filler programmes, which the player recognises by it. */
    private static final int PLACEHOLDER_TITLE = 2131755460;
    private static final String PROGRAM_COLUMNS = "_id, start_time, end_time, title";

    private static TvgRepository instance;
    private final Context context;

    private TvgRepository(Context context) {
        this.context = context;
    }

    public static synchronized TvgRepository getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TvgRepository(context.getApplicationContext());
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return TvgDatabase.getInstance(context).getReadableDatabase();
    }

    /**
     * The guide channel for a playlist channel: by tvg-id, then tvg-name, then name against the
     * display names. The newest import wins when several sources have it. Null if none.
     */
    public Long getChannelId(TvgChannel channel) {
        Long id = findById(channel.getTvgId());
        if (id == null) {
            id = findByName(channel.getTvgName());
        }
        return id != null ? id : findByName(channel.getName());
    }

    private Long findById(String tvgId) {
        String key = TvgIndex.normalize(tvgId);
        return key == null ? null : queryId("SELECT _id FROM channels WHERE staged=0 AND xmltv_id=?"
                + " ORDER BY _id DESC LIMIT 1", key);
    }

    private Long findByName(String name) {
        String key = TvgIndex.normalize(name);
        return key == null ? null : queryId("SELECT c._id FROM channels c JOIN channel_names n"
                + " ON n.channel_id=c._id WHERE c.staged=0 AND n.name=? ORDER BY c._id DESC LIMIT 1", key);
    }

    private Long queryId(String sql, String arg) {
        try (Cursor c = db().rawQuery(sql, new String[]{arg})) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /** Current and next programme of each channel at now; channels with neither are left out. */
    public Map<TvgChannel, Pair<ProgramInfo, ProgramInfo>> getCurrentAndNext(Set<TvgChannel> channels, long now) {
        Map<TvgChannel, Pair<ProgramInfo, ProgramInfo>> result = new HashMap<>();
        for (TvgChannel channel : channels) {
            Long id = getChannelId(channel);
            if (id == null) {
                continue;
            }
            long shift = TvgSettings.getInstance(context).getTimeShift(channel);
            String time = String.valueOf(now - shift);
            ProgramInfo current = first("SELECT " + PROGRAM_COLUMNS + " FROM programs WHERE channel_id=?"
                    + " AND start_time<=? AND end_time>? ORDER BY start_time DESC LIMIT 1",
                    new String[]{id.toString(), time, time}, shift);
            ProgramInfo next = first("SELECT " + PROGRAM_COLUMNS + " FROM programs WHERE channel_id=?"
                    + " AND start_time>? ORDER BY start_time LIMIT 1", new String[]{id.toString(), time}, shift);
            if (current != null || next != null) {
                result.put(channel, Pair.create(current, next));
            }
        }
        return result;
    }

    private ProgramInfo first(String sql, String[] args, long shift) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? read(c, shift) : null;
        }
    }

    private static ProgramInfo read(Cursor c, long shift) {
        return new ProgramInfo(c.getLong(1) + shift, c.getLong(2) + shift, c.getString(3), c.getLong(0));
    }

    /**
     * Programmes of the channel with this tvg-id from two weeks before now on, by start time.
     * With fillGaps, gaps between them get placeholder programmes, so every moment of the span
     * has a programme for catch-up.
     */
    public List<ProgramInfo> getPrograms(String tvgId, long now, boolean fillGaps) {
        List<ProgramInfo> programs = new ArrayList<>();
        Long id = findById(tvgId);
        if (id == null) {
            return programs;
        }
        String placeholder = context.getString(PLACEHOLDER_TITLE);
        try (Cursor c = db().rawQuery("SELECT " + PROGRAM_COLUMNS + " FROM programs WHERE channel_id=?"
                + " AND end_time>? ORDER BY start_time", new String[]{id.toString(), String.valueOf(now - HISTORY_MS)})) {
            while (c.moveToNext()) {
                ProgramInfo program = read(c, 0);
                ProgramInfo last = programs.isEmpty() ? null : programs.get(programs.size() - 1);
                if (fillGaps && last != null && program.getStartTime() > last.getEndTime()) {
                    programs.add(new ProgramInfo(last.getEndTime(), program.getStartTime(), placeholder, -1));
                }
                programs.add(program);
            }
        }
        return programs;
    }
}
