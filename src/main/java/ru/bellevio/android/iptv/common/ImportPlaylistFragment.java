/*
 * Lets the user pick a playlist file, or takes one passed in through a VIEW intent in the fragment
 * arguments, and imports it through a loader. The chosen Uri lives in selectedUri, is shown in
 * pathTextView and enables the start button; onSaveInstanceState and onViewCreated carry it across
 * recreation. startImport packs the Uri and an import mode into a Bundle and starts or restarts
 * loader 0, whose ConfigLoader result comes back to onLoadFinished. There the outcome is shown as
 * a snackbar, with error text kept in errorMessage for showErrorMessage, or, for an import that
 * came by intent, the app restarts on its main activity.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import android.text.TextUtils;
import ru.bellevio.android.iptv.common.dialog.ErrorMessageDialog;
import ru.bellevio.android.iptv.common.loader.ConfigLoader;
import ru.bellevio.android.iptv.common.loader.LoaderResult;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ImportPlaylistFragment extends Fragment implements LoaderManager.LoaderCallbacks<LoaderResult> {
    /**
     * Must match the request code ImportFileClickListener passes to the picker; results carrying
     * any other code are ignored in onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 103;

    private static final String PATH_KEY = "PATH_KEY";
    private static final String IMPORT_MODE_KEY = "IMPORT_MODE_KEY";

    private String errorMessage;

    private View rootView;
    private Button importButton;
    private TextView pathTextView;
    private RadioGroup importModeGroup;
    private Uri selectedUri;

    /**
     * Rebuilds an Intent from the fragment arguments and yields its data Uri only when the action
     * is ACTION_VIEW; any other action gives null, which onLoadFinished also uses to decide
     * whether a successful import restarts the app.
     */
    private Uri getUriFromArguments() {
        Intent configurationLoadIntent = CommonUtils.bundleToIntent(getArguments());
        if (Intent.ACTION_VIEW.equals(configurationLoadIntent.getAction())) {
            return configurationLoadIntent.getData();
        }
        return null;
    }

    /**
     * A null Uri is stored but leaves the path text and the button as they were.
     */
    private void setSelectedUri(Uri uri) {
        selectedUri = uri;
        if (uri != null) {
            String path = uri.getPath();
            pathTextView.setText(path);
            importButton.setEnabled(true);
            String fileName = selectedUri.getLastPathSegment();
            if (path != null && fileName != null) {
                // Saves the folder part of the path as the configuration path: for
                // /storage/lists/tv.m3u with last segment tv.m3u, end is 15 and /storage/lists/ is
                // saved; if the segment is not found in the path, the whole path is kept.
                int end = path.lastIndexOf(fileName);
                AppPreferences.getInstance(getContext()).setConfigurationPath(end >= 0 ? path.substring(0, end) : path);
            }
        }
    }

    /**
     * Shows the text gathered by the last failed import in an error dialog, and does nothing when
     * the activity is gone or finishing.
     */
    public void showErrorMessage(final View view) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null && !parentActivity.isFinishing()) {
            ErrorMessageDialog dialog = new ErrorMessageDialog();
            Bundle bundle = new Bundle();
            bundle.putString("MESSAGE_KEY", errorMessage);
            dialog.setArguments(bundle);
            CommonUtils.showDialog(parentActivity.getSupportFragmentManager(), dialog);
        }
    }

    public void startImport(View view) {
        if (selectedUri != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(PATH_KEY, selectedUri);

                // Maps the checked radio button to the mode number ConfigLoader receives; no
                // selection or an unknown id falls back to 0, the same as one_file.
                int checkedId = importModeGroup.getCheckedRadioButtonId();
                int mode;
                if (checkedId == R.id.one_file) {
                    mode = 0;
                } else if (checkedId == R.id.group_per_file) {
                    mode = 1;
                } else if (checkedId == R.id.file_per_group) {
                    mode = 2;
                } else {
                    mode = 0;
                }
                bundle.putInt(IMPORT_MODE_KEY, mode);

                LoaderManager manager = activity.getSupportLoaderManager();
                // Loader id 0 is shared: the first import creates it, and later ones restart it
                // with the new Bundle so the previous result is not reused.
                Loader<LoaderResult> loader = manager.getLoader(0);
                if (loader == null) {
                    loader = manager.initLoader(0, bundle, this);
                } else {
                    loader = manager.restartLoader(0, bundle, this);
                }
                // Forces a load if the loader is started, otherwise marks its content as changed
                // so it loads on the next start.
                loader.onContentChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a result for the picker request that was accepted and carries a Uri.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            setSelectedUri(data.getData());
        }
    }

    @NonNull
    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        // With no arguments the loader gets a null Uri and mode 0.
        Uri uri = null;
        int importModeValue = 0;
        if (args != null) {
            uri = args.getParcelable(PATH_KEY);
            importModeValue = args.getInt(IMPORT_MODE_KEY);
        }
        return new ConfigLoader(getContext(), uri, importModeValue);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.import_playlist_fragment, container, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<LoaderResult> loader, LoaderResult result) {
        // A result that arrives after the fragment has detached is dropped, because no context is
        // left to build the message.
        Context context = getContext();
        if (context != null) {
            List<String> errors = result.getErrors();
            Snackbar snackbar;
            if (result.isSuccess()) {
                Activity activity = getActivity();
                // Only an import started by a VIEW intent restarts the app; one chosen through the
                // picker just shows the success snackbar.
                if (activity != null && getUriFromArguments() != null) {
                    // Restart the app on its main activity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.finishAndRemoveTask();
                    }
                    Class<?> mainActivityClass = ((IptvApplication) activity.getApplication()).getMainActivityClass();
                    // makeRestartActivityTask launches the main activity as the root of a new
                    // task, clearing the old one.
                    activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, mainActivityClass)));
                    // Returns early because there is no snackbar to show in this case.
                    return;
                } else {
                    snackbar = Snackbar.make(rootView, context.getResources().getString(R.string.import_success), Snackbar.LENGTH_LONG);
                }
            } else if (!errors.isEmpty()) {
                snackbar = Snackbar.make(rootView, context.getResources().getString(R.string.import_error),
                        Snackbar.LENGTH_LONG);
                // Each error ends with a newline, so the errors a and b become "a\nb\n"; the text
                // stays in errorMessage for showErrorMessage.
                StringBuilder errorsText = new StringBuilder();
                for (String error : errors) {
                    errorsText.append(error).append("\n");
                }
                errorMessage = errorsText.toString();
                snackbar.setAction(context.getResources().getString(R.string.more),
                        new ViewClickListener(this));
            } else {
                // A result that neither succeeded nor reported errors means nothing new was
                // imported.
                snackbar = Snackbar.make(rootView, context.getResources().getString(R.string.no_new_items_imported),
                        Snackbar.LENGTH_LONG);
            }
            snackbar.show();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<LoaderResult> loader) {
        // ignore
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the chosen file across recreation; onViewCreated reads it back.
        outState.putParcelable(PATH_KEY, selectedUri);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.filePickerButton);
        button.setOnClickListener(new ImportFileClickListener(this));

        importButton = view.findViewById(R.id.startButton);
        importButton.setOnClickListener(new ImportStartClickListener(this));

        rootView = view;

        importModeGroup = view.findViewById(R.id.importMode);
        pathTextView = view.findViewById(R.id.selectedFile);

        // Saved state takes precedence over the arguments, so after a rotation the user's pick
        // stays instead of the intent's Uri; it is restored directly rather than through
        // setSelectedUri, so the configuration path is not written again.
        if (savedInstanceState != null) {
            selectedUri = savedInstanceState.getParcelable(PATH_KEY);
            if (selectedUri != null && !TextUtils.isEmpty(selectedUri.getPath())) {
                importButton.setEnabled(true);
                pathTextView.setText(selectedUri.getPath());
                return;
            }
        } else {
            Uri uri = getUriFromArguments();
            if (uri != null) {
                setSelectedUri(uri);
                return;
            }
        }
        // Reached when no usable Uri was found, so the import cannot start until a file is picked.
        importButton.setEnabled(false);
    }
}
