package ru.bellevio.android.iptv.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Playlist settings: add a playlist, or open the playlist manager to edit the stored ones.
 */
public class PlaylistManagerFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout buttons = new LinearLayout(requireContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        Button add = new Button(requireContext());
        add.setText(R.string.addPlaylist);
        add.setOnClickListener(new PlaylistManagerAddClickListener(this));
        Button edit = new Button(requireContext());
        edit.setText(R.string.playlist_settings);
        edit.setOnClickListener(new PlaylistManagerEditClickListener(this));
        buttons.addView(add);
        buttons.addView(edit);
        return new AlertDialog.Builder(requireActivity())
                .setView(buttons)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void onAddClick(View view) {
        dismiss();
        CommonUtils.showDialog(getParentFragmentManager(), new NewPlaylistDialog());
    }

    public void onEditClick(View view) {
        dismiss();
        startActivity(new Intent(requireContext(), PlaylistsActivity.class));
    }
}
