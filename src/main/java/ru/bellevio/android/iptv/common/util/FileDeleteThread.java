/*
 * Deletes one file on a named background thread by passing it to ScheduleHttp.deleteFile when the
 * thread runs.
 */
package ru.bellevio.android.iptv.common.util;

import java.io.File;

import lib.core.util.common.ScheduleHttp;

class FileDeleteThread extends Thread {
    final File file;

    FileDeleteThread(String name, File file) {
        super(name);
        this.file = file;
    }

    @Override
    public void run() {
        ScheduleHttp.deleteFile(file);
    }
}
