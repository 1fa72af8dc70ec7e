/*
 * Forwards each Boolean delivered through the InetReceiver registration to setEnabled, so true
 * starts renderer discovery and false tears it down.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

public final class ReceiverStateConsumer implements Consumer {

    public final ChromecastConnector connector;

    public ReceiverStateConsumer(ChromecastConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void accept(Object obj) {
        this.connector.setEnabled((Boolean) obj);
    }
}
