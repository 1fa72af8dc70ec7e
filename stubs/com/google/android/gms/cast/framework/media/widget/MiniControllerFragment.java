// Stand-in for the Cast SDK's framework.media.widget.MiniControllerFragment (D3): shows the app's own cast_mini_controller layout.
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MiniControllerFragment extends Fragment {
    // the SDK's layout comes with its AAR; without it the app provides one under the same name
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int layout = context.getResources().getIdentifier("cast_mini_controller", "layout", context.getPackageName());
        return inflater.inflate(layout, container, false);
    }
}
