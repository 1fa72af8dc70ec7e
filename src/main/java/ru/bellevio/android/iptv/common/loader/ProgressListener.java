package ru.bellevio.android.iptv.common.loader;

import lib.core.util.io.ProgressInputStream;

/**
 * Publishes the download progress of a guide import as the worker's progress.
 */
public final class ProgressListener implements ProgressInputStream.Listener {

    private final ImportTvgWorker worker;

    public ProgressListener(ImportTvgWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onProgress(int percent) {
        ImportTvgWorker.publishProgress(worker, percent);
    }
}
