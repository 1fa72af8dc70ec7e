/*
 * Base for program updaters: it holds the context used for queries, start begins keeping an array
 * of ProgramTimeline current, and stop ends it.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

public abstract class ProgramUpdaterBase {

    protected final Context context;

    protected ProgramUpdaterBase(Context context) {
        this.context = context;
    }

    public abstract void start(ProgramTimeline[] programs);

    public abstract void stop(ProgramTimeline[] programs);
}
