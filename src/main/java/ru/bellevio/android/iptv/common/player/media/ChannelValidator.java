package ru.bellevio.android.iptv.common.player.media;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.category.ChannelCategory;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.ScheduleConfig;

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

    /**
     * The stored channel whose key is key, playing uri (the address a cast receiver was given).
     * Casting starts from the player, so the channel is looked up in the last played playlist;
     * null when it is not there.
     */
    @Nullable
    public static PlaybackItem restoreItem(Context context, String key, String url, Uri uri) {
        ScheduleConfig reader = new ScheduleConfig(context, false, ChannelCategory.all(), false);
        Cursor cursor = reader.createLoader(AppPreferences.getInstance(context).getLastPlaylistId(),
                ChannelCategory.all(), null, query -> query.addCondition("channels.url=?", key)).loadInBackground();
        if (cursor == null) {
            return null;
        }
        try {
            reader.prepare(cursor);
            Cursor row = reader.getCursorAt(0);
            return row == null ? null : new PlaybackItem(uri, reader.getPlayerItem(row));
        } finally {
            cursor.close();
        }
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
