/*
 * Base dialog for creating or editing a playlist, with a name, a URL and advanced import options
 * (import type, append text, limit) in an AlertDialog. onCreateDialog inflates the form, fills it
 * from a "playlist" argument when one is given, and wires the advanced toggle, the type spinner
 * and the focus order. Subclasses supply the title, may change which names count as editable
 * sources, and receive the result. On OK, savePlaylist reads the fields back into a
 * Playlist.Builder, keeps the existing id and hands the built playlist to onPlaylistSaved. Spinner
 * positions 0, 1 and 2 stand for autodetect, append and no source, in both directions.
 */
package ru.bellevio.android.iptv.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import lib.iptv.core.catchup.CatchupInfo;
import lib.iptv.core.catchup.ImportMode;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.util.AppUtils;

public abstract class PlaylistEditorDialog extends DialogFragment {

    private Playlist playlist;
    private TextView nameView;
    private TextView urlView;
    private TextInputLayout appendLayout;
    private TextView appendTextView;
    private Spinner typeSpinner;
    private TextView limitView;

    private Button positiveButton;

    private Button advancedButton;
    private View advancedOptionsView;
    private View appendRow;

    /** Subclass must override to return the dialog title */
    @SuppressWarnings("WeakerAccess")
    protected abstract String getDialogTitle();

    /**
     * A name counts as an editable source only when it is non-empty and is neither a content URL
     * nor an asset URI; the answer decides whether the name field can be edited and whether
     * savePlaylist turns the name through nameFromSource.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean isValidSource(String nameValue) {
        if (TextUtils.isEmpty(nameValue)) {
            return false;
        }

        return !URLUtil.isContentUrl(nameValue) && !CommonUtils.isAssetUri(nameValue);
    }

    /** Subclass must override to handle saved playlists */
    @SuppressWarnings("WeakerAccess")
    protected abstract void onPlaylistSaved(Playlist playlist);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.add_category_view, null);

        nameView = view.findViewById(R.id.userName);
        urlView = view.findViewById(R.id.loadUrl);
        nameView.setNextFocusDownId(urlView.getId());

        View nameRow = view.findViewById(R.id.nameRow);
        advancedOptionsView = view.findViewById(R.id.advanced_options);

        typeSpinner = view.findViewById(R.id.importType);
        appendTextView = view.findViewById(R.id.append_to_filename);
        appendLayout = view.findViewById(R.id.appendLayout);

        String importTextPart2 = requireContext().getString(R.string.import_part2);
        String filename = requireContext().getString(R.string.appendix_example);
        // The append field's hint is the import_part2 format string filled with the example file
        // name.
        appendLayout.setHint(String.format(importTextPart2, filename));

        limitView = view.findViewById(R.id.limit_text);
        appendRow = view.findViewById(R.id.append_row);

        advancedButton = view.findViewById(R.id.advanced);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click switches the advanced section between shown and gone and swaps the
                // arrow icon to match.
                boolean visible = advancedOptionsView.getVisibility() == View.VISIBLE;
                advancedOptionsView.setVisibility(visible ? View.GONE : View.VISIBLE);

                // Change collapsed/expanded icon
                advancedButton.setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.ic_arrow_down_24dp : R.drawable.ic_arrow_up_24dp, 0, 0, 0);

                // When the section expands, focus moves from the toggle into the type spinner, and
                // when it collapses, focus skips to OK; positiveButton is set in onShow, which has
                // run by the time the toggle can be clicked.
                advancedButton.setNextFocusDownId(visible ? positiveButton.getId() : typeSpinner.getId());
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 (append) shows the append field and its row, 0 (autodetect) shows the
                // row but hides the field, and 2 (no source) hides both.
                switch (position) {
                    case 2:
                        appendLayout.setVisibility(View.GONE);
                        appendRow.setVisibility(View.GONE);
                        break;
                    case 1:
                        appendLayout.setVisibility(View.VISIBLE);
                        appendRow.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        appendLayout.setVisibility(View.GONE);
                        appendRow.setVisibility(View.VISIBLE);
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without a playlist argument the form stays empty and savePlaylist uses id 0.
            playlist = arguments.getParcelable("playlist");
            if (playlist != null) {
                String name = playlist.getName();
                nameView.setText(name);

                // A name that is not a valid source, such as a content URL, is locked and its row
                // hidden, yet it is still saved as shown.
                boolean valid = isValidSource(name);
                nameView.setEnabled(valid);
                nameView.setFocusable(valid);
                nameRow.setVisibility(valid ? View.VISIBLE : View.GONE);

                CatchupInfo source = playlist.getSource();
                if (source != null) {
                    ImportMode importMode = source.getImportMode();
                    // Any import mode other than APPEND, AUTODETECT included, selects position 0.
                    typeSpinner.setSelection(importMode == ImportMode.APPEND ? 1 : 0);
                    // A limit of 0 or less shows as an empty field.
                    limitView.setText(source.getLimit() > 0 ? String.valueOf(source.getLimit()) : "");
                    appendTextView.setText(source.getAppendText());
                } else {
                    // A missing source maps to position 2, matching savePlaylist, which sets no
                    // source for that position.
                    typeSpinner.setSelection(2);
                    limitView.setText("");
                    appendTextView.setText("");
                }

                urlView.setText(playlist.getUrl());
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(getDialogTitle())
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        savePlaylist(PlaylistEditorDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        // The buttons exist only once the dialog is shown
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The toggle and the limit field both lead focus down to OK, and positiveButton
                // must be set here before the toggle's click handler reads it.
                positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                int positiveId = positiveButton.getId();
                advancedButton.setNextFocusDownId(positiveId);
                limitView.setNextFocusDownId(positiveId);
            }
        });

        return alertDialog;
    }

    /**
     * Static helper run by the OK button; it reads every value from the given dialog's views.
     */
    private static void savePlaylist(PlaylistEditorDialog dialog) {
        Playlist.Builder builder = Playlist.builder();

        // Set name
        String name = dialog.nameView.getText().toString();
        String url = dialog.urlView.getText().toString();
        // An empty name or URL saves nothing (the URL is where the playlist opens from), yet the
        // dialog still closes.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            return;
        }
        // A valid source becomes a display name through AppUtils.nameFromSource; any other name is
        // kept as typed.
        builder.setName(dialog.isValidSource(name) ? AppUtils.nameFromSource(name) : name);

        // Set url
        builder.setUrl(url);

        // Import limit, 0 if not a number
        int importLimit = 0;
        try {
            // Text such as 50 gives 50; empty or non-numeric text throws and leaves 0, while a
            // negative number is parsed as typed.
            importLimit = Integer.parseInt(dialog.limitView.getText().toString());
        } catch (Exception ignored) {
        }

        Playlist existing = dialog.playlist;
        // Editing keeps the existing playlist's id; a new playlist gets 0.
        builder.setId(existing != null ? existing.getId() : 0L);

        // Position 2, or no selection, sets no source, so the limit and the append text are
        // dropped; autodetect keeps the limit but no append text.
        switch (dialog.typeSpinner.getSelectedItemPosition()) {
            case 0:
                builder.setSource(new CatchupInfo(ImportMode.AUTODETECT, null, importLimit));
                break;
            case 1:
                builder.setSource(new CatchupInfo(ImportMode.APPEND,
                        dialog.appendTextView.getText().toString(), importLimit));
                break;
        }

        // The built playlist goes to the subclass, and the dialog then closes as usual after OK.
        dialog.onPlaylistSaved(builder.build());
    }
}
