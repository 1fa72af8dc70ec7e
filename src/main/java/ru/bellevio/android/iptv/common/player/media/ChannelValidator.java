package ru.bellevio.android.iptv.common.player.media;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.R;

/** Turns channels into playable items and checks items before they are played. */
public final class ChannelValidator {

    private ChannelValidator() {
    }

    /**
     * The item to play for channel, or null when its address can't be played; then the reason is
     * shown on fragmentManager when one is given.
     */
    @Nullable
    public static PlaybackItem resolve(Context context, @Nullable FragmentManager fragmentManager,
                                       Channel channel) {
        String url = channel.getUrl();
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url.trim());
        PlaybackItem item = uri == null ? null : new PlaybackItem(uri, channel);
        if (!isPlayable(item)) {
            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                new InvalidAddressDialog().show(fragmentManager, "invalid_channel_url");
            }
            return null;
        }
        return item;
    }

    /** An item with an absolute address. */
    public static boolean isPlayable(@Nullable PlaybackItem item) {
        return item != null && item.getUri() != null && item.getChannel() != null
                && !TextUtils.isEmpty(item.getUri().getScheme());
    }

    /** The item itself when it can be played, else null. */
    @Nullable
    public static PlaybackItem normalize(@Nullable PlaybackItem item) {
        return isPlayable(item) ? item : null;
    }

    /** A copy whose channel and settings are not shared with item. */
    public static PlaybackItem copyOf(PlaybackItem item) {
        return item.copy();
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static class InvalidAddressDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.channel_url_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
