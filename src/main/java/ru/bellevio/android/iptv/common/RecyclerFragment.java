/*
 * Base fragment that inflates a fixed layout, looks up its list view and gives it to subclasses to
 * configure before the view is returned.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public abstract class RecyclerFragment extends Fragment {

    private ImprovedRecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(2131492947, container, false);
        // The inflated layout must hold an ImprovedRecyclerView with id R.id.list; getRecyclerView
        // returns null until onCreateView has run.
        recyclerView = root.findViewById(R.id.list);
        // The hook runs before the root is returned, so adapters and layout managers are in place
        // before the fragment's view is attached.
        onRecyclerViewCreated(recyclerView);
        return root;
    }

    protected abstract void onRecyclerViewCreated(RecyclerView recyclerView);

    public ImprovedRecyclerView getRecyclerView() {
        return recyclerView;
    }
}
