package ru.bellevio.android.iptv.common.service.http;

import android.content.Intent;

/**
 * Told by HttpServerService where to play a source from: the intent's data is the local proxy URI
 * (none when the source can't be served) and its "startParams" extra the params it was started
 * with.
 */
public interface HttpServerListener {

    void onNewIntent(Intent intent);
}
