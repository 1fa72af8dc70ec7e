package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Screen made of one fragment, which gets the launching Intent as its arguments: extras as they
 * are, data under "_uri" and action under "_action" (CommonUtils.bundleToIntent reads them back).
 */
public abstract class BaseSinglePaneActivity extends IptvBaseActivity {

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithToolbar(this);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            fragment.setArguments(intentToArguments(getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_pane_container, fragment, "single_pane")
                    .commit();
        }
    }

    /**
     * Content of a one-fragment screen: a toolbar with an Up button (the app's screen themes have
     * no window action bar) above the container R.id.single_pane_container.
     */
    static void setContentWithToolbar(AppCompatActivity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.actionBarSize, R.attr.colorPrimary});
        toolbar.setBackgroundColor(a.getColor(1, 0));
        content.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, a.getDimensionPixelSize(0, 0));
        a.recycle();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.single_pane_container);
        content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(content);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    static Bundle intentToArguments(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        arguments.putString("_action", intent.getAction());
        return arguments;
    }
}
