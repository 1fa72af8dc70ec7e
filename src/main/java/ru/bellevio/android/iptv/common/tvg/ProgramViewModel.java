package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ProgramViewModel extends ViewModel {

    public static class ScheduleInfo {
        public long startMillis;
        public long endMillis;

        public int count;

        public String title;
    }

    public MutableLiveData<ScheduleInfo> liveData = new MutableLiveData<>();
    /**
     * Minus one means nothing has loaded yet; hasData only checks whether liveData holds a value.
     */
    public long lastLoadTime = -1;

    public boolean hasData() {
        return liveData.getValue() != null;
    }
}
