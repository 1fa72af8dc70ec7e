/*
 * Holder that only keeps a reference to the PlaylistEntry given as its owner.
 */
package ru.bellevio.android.iptv.common.loader;

import lib.core.util.lifecycle.holder.Holder;

public final class LoaderHolder implements Holder {

    public final PlaylistEntry owner;

    public LoaderHolder(PlaylistEntry owner) {
        this.owner = owner;
    }
}
