/*
 * Clears the LibVLC dialog callbacks of the ILibVLC instance it receives by setting them to null,
 * so that instance stops sending dialogs to the earlier handler.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import androidx.core.util.Consumer;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.interfaces.ILibVLC;

public final class VlcDialogCallbackResetter implements Consumer {
    public static final VlcDialogCallbackResetter INSTANCE = new VlcDialogCallbackResetter();

    private VlcDialogCallbackResetter() {
    }

    @Override
    public final void accept(Object obj) {
        Dialog.setCallbacks((ILibVLC) obj, null);
    }
}
