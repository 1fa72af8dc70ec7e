/*
 * Gives ListFragment-like behaviour over a layout the subclass inflates. onViewCreated finds the
 * list and the optional empty view, forwards item clicks to onListItemClick, and inserts a spinner
 * right after the list in the same parent. The adapter lives in a field, so setListAdapter works
 * before or after the view exists. setListShown swaps between the spinner and the list or empty
 * view, and needs the view to exist.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * List fragment over the subclass's own layout, which holds @android:id/list and may hold
 * @android:id/empty. While the list is hidden a spinner takes its place.
 */
public abstract class BaseFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private ProgressBar progressView;
    private ListAdapter adapter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        // Attaches an adapter that was set before the view existed, for example in onCreate.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        progressView = new ProgressBar(view.getContext());
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) listView.getParent();
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // Placed just after the list and given the list's width and height, so it takes the list's
        // place in the parent.
        parent.addView(progressView, parent.indexOfChild(listView) + 1,
                new ViewGroup.LayoutParams(lp.width, lp.height));
    }

    @Override
    public void onDestroyView() {
        // Only the views are dropped; the adapter stays, so a recreated view gets the same adapter
        // back.
        listView = null;
        emptyView = null;
        progressView = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListShown(boolean shown) {
        setListShownNoAnimation(shown);
    }

    public void setListShownNoAnimation(boolean shown) {
        // progressView is null before onViewCreated and after onDestroyView, so calls outside that
        // span throw.
        progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
        if (shown) {
            // setEmptyView shows either the list or the empty view, by the adapter's count.
            listView.setEmptyView(emptyView);
        } else {
            // Detaching the empty view first stops the ListView from making it visible again if
            // the adapter's data changes while hidden.
            listView.setEmptyView(null);
            listView.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
