/*
 * Lists the contents of one directory and reports the tapped entry to the host activity. onCreate
 * fixes the directory from the "path" argument, and onActivityCreated builds the adapter, hides
 * the list and starts the loader. The loader lists visible files off the main thread, sorts them
 * and puts the parent directory first, which the adapter labels "..". A FileObserver on the
 * directory makes the loader reload whenever its contents change, and reload forces a fresh loader
 * for the same directory.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import ru.bellevio.android.iptv.common.util.TintUtils;

public class FileBrowserFragment extends ListFragment {

    /**
     * The same callbacks object serves both initLoader and restartLoader, so both build loaders
     * for currentDir.
     */
    private final FileLoaderCallbacks loaderCallbacks = new FileLoaderCallbacks();

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    public static final int LOADER_ID = 0;

    /**
     * Hides dot-prefixed names only for files; dot-prefixed directories stay listed.
     */
    private static final FileFilter VISIBLE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            return file.isDirectory() || !name.startsWith(".");
        }
    };

    private FileListAdapter adapter;
    /**
     * Assigned only in onCreate, so reload always rereads the same directory.
     */
    private File currentDir;
    private OnFileSelectedListener listener;

    public void reload() {
        // restartLoader discards the running loader and its cached list and builds a new one
        // through onCreateLoader.
        getLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate has set currentDir; the list stays hidden until the first result
        // arrives.
        adapter = new FileListAdapter(getActivity(), currentDir);
        setListAdapter(adapter);
        setListShown(false);

        getLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnFileSelectedListener; any other context throws
        // ClassCastException here.
        listener = (OnFileSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File dir = null;
        Bundle args = getArguments();
        if (args != null) {
            String path = args.getString("path");
            if (path != null) {
                dir = new File(path);
            }
        }
        // Missing arguments or a missing "path" entry fall back to the external storage root.
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        currentDir = dir;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView listView, @NonNull View view, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
        if (adapter != null) {
            // The entry can be the parent directory at index 0, letting the host step up one
            // level.
            File file = adapter.getItem(position);
            listener.onFileSelected(file);
        }
    }

    /**
     * parentDir is computed the same way as the loader's first entry, so that entry matches and is
     * shown as "..".
     */
    private static class FileListAdapter extends ArrayAdapter<File> {

        private final LayoutInflater inflater;
        private final File parentDir;

        public FileListAdapter(Context context, File currentDir) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            parentDir = currentDir.getParentFile();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(2131492972, parent, false);
            }

            // Inflated and recycled views are used directly as the row, so the inflated layout's
            // root must be a TextView.
            TextView text = (TextView) view;
            File file = getItem(position);
            text.setText((file.equals(parentDir)) ? ".." : file.getName());

            // The icon is picked by isDirectory and tinted for the current context before it is
            // set as the left drawable.
            Drawable icon = ContextCompat.getDrawable(getContext(), file.isDirectory() ? 2131230926 : 2131230925);
            text.setCompoundDrawablesWithIntrinsicBounds(TintUtils.tintDrawableForContext(icon, getContext()), null, null, null);

            return text;
        }
    }

    private class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks<File[]> {
        @Override
        public Loader<File[]> onCreateLoader(int id, Bundle args) {
            return new FileListLoader(getActivity(), currentDir);
        }

        @Override
        public void onLoadFinished(Loader<File[]> loader, File[] data) {
            ArrayAdapter<File> adapter = FileBrowserFragment.this.adapter;
            adapter.clear();
            // A null result, meaning the directory is missing or not a directory, leaves an empty
            // list that is still shown.
            if (data != null) {
                adapter.addAll(data);
            }

            // Fades the list in only when resumed; otherwise it appears without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<File[]> loader) {
            // Clearing on reset keeps the adapter from holding files of a destroyed loader.
            FileBrowserFragment.this.adapter.clear();
        }
    }

    private static class FileListLoader extends AsyncTaskLoader<File[]> {

        private final File directory;
        private File[] files;
        private FileObserver observer;

        public FileListLoader(Context context, File directory) {
            super(context);
            this.directory = directory;
        }

        @Override
        public void deliverResult(File[] result) {
            // The result is cached even while stopped, so onStartLoading can hand it out again
            // without reloading.
            files = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        @Override
        public File[] loadInBackground() {
            File dir = this.directory;
            if (dir == null || !dir.exists() || !dir.isDirectory()) {
                return null;
            }

            File[] files = dir.listFiles(VISIBLE_FILTER);
            // listFiles returns null on an I/O error, and that case becomes an empty listing.
            if (files != null) {
                Arrays.sort(files, FileComparator.INSTANCE);
            } else {
                files = new File[0];
            }
            File parentFile = dir.getParentFile();
            // The parent is prepended after sorting so it stays at index 0; the root has no parent
            // and gets no ".." entry. Two entries become an array of 3.
            if (parentFile != null) {
                int len = files.length + 1;
                File[] allFiles = new File[len];
                allFiles[0] = parentFile;
                System.arraycopy(files, 0, allFiles, 1, len - 1);
                files = allFiles;
            }
            return files;
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Cancels work, drops the cache and stops the observer so a later start begins from
            // scratch.
            cancelLoad();
            files = null;
            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }
        }

        @Override
        protected void onStartLoading() {
            if (files != null) {
                deliverResult(files);
            }

            if (observer == null) {
                // Each watched event calls onContentChanged, which forces a new load while started
                // or records the change for the next start.
                observer = new FileObserver(directory.getAbsolutePath(),
                        FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                                | FileObserver.CREATE | FileObserver.DELETE
                                | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
                    @Override
                    public void onEvent(int event, String path) {
                        onContentChanged();
                    }
                };
                observer.startWatching();
            }

            // Reloads when a change arrived while stopped or when nothing is cached yet.
            if (takeContentChanged() || files == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Only the running load is cancelled; the cached list and the observer stay for the
            // next start.
            cancelLoad();
        }
    }
}
