/*
 * Shows a checkbox list of the categories of the most recently accessed playlist and passes each
 * toggle to DatabaseWriter. showDialog builds the dialog by calling onCreateDialog directly,
 * outside the fragment manager. The query cursor opened there is kept in a field, read by
 * onItemChecked on every toggle and closed by closeCursor when the dialog is dismissed. Callers
 * can check isPlaylistListEmpty first, since no dialog is shown for an empty result.
 */
package ru.bellevio.android.iptv.common.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.bellevio.android.iptv.common.provider.DatabaseWriter;
import ru.bellevio.android.iptv.common.provider.ProviderUris;

/**
 * Multi-choice list of categories whose checked state comes from the "parental_control" column.
 * Each toggle is written at once through DatabaseWriter.
 */
public class ParentalControlDialogFragment extends DialogFragment {

    public static final int DEFAULT_INDEX = 0;

    private final Context hostContext;
    private Cursor cursor;
    private AlertDialog dialog;

    /**
     * A non-null hostContext is returned from getContext, and through it from requireContext, so
     * the dialog can be built while the fragment is not attached.
     */
    public ParentalControlDialogFragment(Context hostContext) {
        this.hostContext = hostContext;
    }

    /**
     * Categories of the one most recently accessed playlist.
     */
    private Cursor queryPlaylists() {
        return getContext().getContentResolver().query(ProviderUris.getInstance().getCategoriesUri(), null,
                "playlist_id IN (SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1)",
                null, null);
    }

    @Override
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Nullable
    @Override
    public Context getContext() {
        return hostContext == null ? super.getContext() : hostContext;
    }

    @Override
    public Dialog getDialog() {
        return dialog == null ? super.getDialog() : dialog;
    }

    public boolean isPlaylistListEmpty() {
        // Uses its own cursor and closes it; onCreateDialog queries again for the list.
        Cursor cursor = queryPlaylists();
        boolean empty = cursor == null || cursor.getCount() == 0;
        if (cursor != null)
            cursor.close();
        return empty;
    }

    /**
     * which is the list position, equal to the cursor row, so the cursor is moved there to read
     * that category's _id before passing it with the new checked state.
     */
    public void onItemChecked(int columnIndex, DialogInterface dialog, int which, boolean isChecked) {
        if (cursor.moveToPosition(which))
            new DatabaseWriter(getContext())
                    .setFavoriteById(cursor.getLong(columnIndex), isChecked);
    }

    public void closeCursor(DialogInterface dialog) {
        cursor.close();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Cursor cursor = this.cursor = queryPlaylists();

        // A null or empty result closes the cursor and returns null; showDialog checks for null
        // and shows nothing.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return null;
        }

        final int columnIndex = this.cursor.getColumnIndex("_id");

        return new AlertDialog.Builder(requireContext())
                .setTitle(2131755433)
                .setMultiChoiceItems(cursor, "parental_control", "title", new MultiChoiceClickListener(this, columnIndex))
                .setPositiveButton(2131755075, DismissOnClickListener.INSTANCE)
                .setOnDismissListener(new DialogDismissListener(this))
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void showDialog() {
        Dialog dialog = onCreateDialog(null);
        if (dialog != null) {
            dialog.show();
            // Kept so that dismiss and getDialog act on this dialog rather than on the fragment's
            // own.
            this.dialog = (AlertDialog) dialog;
        }
    }
}
