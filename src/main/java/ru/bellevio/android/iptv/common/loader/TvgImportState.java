package ru.bellevio.android.iptv.common.loader;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of TVG imports. It contains a map from TVG file URL to
 * {@link TvgImportState.ImportProgress} object.
 *
 * Progress has a work info state from {@link WorkInfo#getState()} and
 * import progress.
 */
public class TvgImportState {

    /**
     * Immutable snapshot of one work item's state and its progress percentage.
     */
    public static class ImportProgress {

        @NonNull
        private final WorkInfo.State state;
        private final int progress;

        ImportProgress(@NonNull WorkInfo.State state, int progress) {
            this.state = state;
            this.progress = progress;
        }

        /**
         * @return progress information for a successfully completed import.
         */
        public static ImportProgress succeeded() {
            return new ImportProgress(WorkInfo.State.SUCCEEDED, 100);
        }

        public int getProgress() {return progress;}
        @NonNull
        public WorkInfo.State getState() {return state;}

        @NonNull
        @Override
        public String toString() {
            return "state:" + state + " progress:" + progress;
        }
    }

    /**
     * Built as a ConcurrentHashMap by empty(), a HashMap for non-empty work lists, or an immutable
     * empty map for an empty list.
     */
    private final Map<String, ImportProgress> states;

    /**
     * If set to true, it means that at least one import was successful and
     * all imports are finished (successfully or not).
     */
    private boolean successfullyCompleted;

    private TvgImportState(Map<String, ImportProgress> states) {
        this.states = states;
    }

    /**
     * Create an empty state.
     *
     * @return an empty import state.
     */
    public static TvgImportState empty() {
        return new TvgImportState(new ConcurrentHashMap<>());
    }

    /**
     * Create a state from a list of work info objects, using tags with import parameters.
     *
     * Only one progress is taken for each URL, searching the sorted list from its end.
     *
     * @param previous previous states (used for detection of completion).
     * @param workInfos a list of {@link WorkInfo} objects to convert.
     * @return created import state.
     */
    static TvgImportState fromWorkInfos(TvgImportState previous, List<WorkInfo> workInfos) {

        Map<String, ImportProgress> states;
        // An empty work list never reports completion.
        boolean successfullyCompleted = false;

        if (workInfos.isEmpty()) {
            states = Collections.emptyMap();

        } else {
            states = new HashMap<>();

            // Sort the list.
            ImportTvgWorker.sortWorkInfos(workInfos);

            // Reverse loop over sorted list to have one
            // progress for each URL.
            for (int j = workInfos.size(); --j >= 0;) {
                WorkInfo workInfo = workInfos.get(j);
                // Extract URL from tags.
                for (String tag : workInfo.getTags()) {
                    if (tag.startsWith("importTvg|url:")) {
                        // 14 is the length of "importTvg|url:", so only the URL remains.
                        String workUrl = tag.substring(14);
                        // Check whether we didn't yet add this URL.
                        if (states.get(workUrl) == null) {
                            Data progress = workInfo.getProgress();
                            states.put(workUrl, new ImportProgress(workInfo.getState(),
                                    progress.getInt("progress", 0)));
                            break;
                        }
                    }
                }
            }

            // Completed when all imports are finished and at least one succeeded;
            // a state that was already completed is not reported as completed again.
            boolean allFinished;
            boolean atLeastOneSuccessful;
            // The state right after a completed one is never completed itself, so a single finish
            // is not signalled twice in a row.
            if (previous != null && previous.successfullyCompleted) {
                allFinished = true;
                atLeastOneSuccessful = false;

            } else {
                allFinished = true;
                atLeastOneSuccessful = false;

                // Any state other than SUCCEEDED, FAILED or CANCELLED stops the scan. Successes
                // seen before it are then irrelevant.
                for (ImportProgress importProgress : states.values()) {
                    if (importProgress.state == WorkInfo.State.SUCCEEDED) {
                        atLeastOneSuccessful = true;

                    } else if (importProgress.state != WorkInfo.State.FAILED &&
                            importProgress.state != WorkInfo.State.CANCELLED) {
                        allFinished = false;
                        break;
                    }
                }
            }

            // Work items without a URL tag leave states empty, which gives false here.
            successfullyCompleted = allFinished && atLeastOneSuccessful;
        }

        TvgImportState result = new TvgImportState(states);
        result.successfullyCompleted = successfullyCompleted;
        return result;
    }

    public ImportProgress get(String url) {
        return states.get(url);
    }

    public boolean isEmpty() {
        return states.isEmpty();
    }

    /**
     * True while any tracked import is not yet SUCCEEDED, FAILED or CANCELLED.
     */
    public boolean hasUnfinished() {
        for (ImportProgress progress : states.values()) {
            if (!progress.state.isFinished()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mutates the shared map, and removing from the immutable empty map is a no-op only for absent
     * keys.
     */
    public void remove(String url) {
        states.remove(url);
    }

    @NonNull
    @Override
    public String toString() {
        return states.toString() + " successfullyCompleted=" + successfullyCompleted;
    }
}
