/*
 * Shows a dialog for typing a TVG source url, used to add a source when there are no arguments and
 * to edit one when the arguments carry _id and url. The positive button normalizes non-empty
 * input. It then either adds the url through TvgSourceUtils or updates the row by id and runs
 * OrphanTvgCleaner on the previous url. A show listener links the input's downward focus to the
 * positive button once that button exists.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.bellevio.android.iptv.common.provider.ProviderUris;
import ru.bellevio.android.iptv.common.util.AppUtils;
import ru.bellevio.android.iptv.common.preference.CancelClickListener;

public class TvgUrlEditDialog extends DialogFragment {

    private TextView urlInput;

    /**
     * A null bundle means add mode, which needs the activity. Otherwise the row named by _id gets
     * the new url, and the old url is read from the same bundle.
     */
    public void saveUrl(Bundle bundle, DialogInterface dialog, int which) {

        String urlString = urlInput.getText().toString();
        // Empty input changes nothing, though the dialog still closes because AlertDialog's
        // positive button dismisses it.
        if (!urlString.isEmpty()) {
            String url = AppUtils.normalizeUrl(urlString);

            if (bundle == null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    TvgSourceUtils.addSource(activity, url, null, true);
                }
            } else {
                long id = bundle.getLong("_id");

                Context context = getContext();
                if (context != null) {
                    Uri uri = ContentUris.withAppendedId(ProviderUris.getInstance().getTvgSourcesUri(), id);
                    ContentValues c = new ContentValues();
                    c.put("url", url);
                    context.getContentResolver().update(uri, c, null, null);
                    // The old url's guide goes as on removal, unless another row still uses it.
                    new OrphanTvgCleaner(null, "clearTvgSources", context.getApplicationContext(),
                            bundle.getString("url")).start();
                }
            }
        }
    }

    /**
     * Called from the show listener because AlertDialog buttons are only reachable once the dialog
     * is shown. It makes focus move down from the url field to the positive button.
     */
    public void setFocusOrder(AlertDialog dialog, DialogInterface dialogInterface) {
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        urlInput.setNextFocusDownId(positiveButton.getId());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View view = inflater.inflate(2131492925, null);

        urlInput = view.findViewById(2131296799);

        // Arguments exist only in edit mode. There they prefill the field and select the edit
        // title.
        Bundle bundle = getArguments();
        if (bundle != null) {
            urlInput.setText(bundle.getString("url"));
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(bundle == null ? 2131755198 : 2131755187)
                .setView(view)
                .setPositiveButton(
                    2131755075, new DialogInterface.OnClickListener() {
                         // setBundle hands in the arguments object, or null in add mode, so
                         // onClick passes it to saveUrl and saveUrl can choose between adding and
                         // editing.
                         private Bundle bundle;

                         DialogInterface.OnClickListener setBundle(Bundle bundle) {
                             this.bundle = bundle;
                             return this;
                         }

                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             saveUrl(bundle, dialog, which);
                         }
                     }.setBundle(bundle))
                .setNegativeButton(2131755069, CancelClickListener.INSTANCE)
                .create();

        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    private AlertDialog dialog;

                    DialogInterface.OnShowListener setDialog(AlertDialog dialog) {
                        this.dialog = dialog;
                        return this;
                    }

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        setFocusOrder(dialog, dialogInterface);
                    }
                }.setDialog(dialog));

        return dialog;
    }
}
