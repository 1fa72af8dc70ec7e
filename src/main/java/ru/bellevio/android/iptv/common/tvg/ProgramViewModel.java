package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ProgramViewModel extends ViewModel {

    public static class ScheduleInfo {
        /** Playlist id and channel id of the schedule, as the player panel sets them. */
        public long lastChecked;
        public long timeStamp;

        public int count;

        public String title;
    }

    public MutableLiveData<ScheduleInfo> liveData = new MutableLiveData<>();
    /** A channel is selected in the programme view exactly while its schedule is shown. */
    public final MutableLiveData<ScheduleInfo> selectedChannel = liveData;
    public long selectedId = -1;
    /**
     * Minus one means nothing has loaded yet; hasData only checks whether liveData holds a value.
     */
    public long lastLoadTime = -1;

    public boolean hasData() {
        return liveData.getValue() != null;
    }

    public boolean isOpen() {
        return hasData();
    }
}
