package ru.bellevio.android.iptv.common;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

/**
 * Message panel over the channel pages (R.id.pager_progress): a spinner while loading, then the
 * message with a refresh button once done; an error message takes the theme's error colour.
 */
public class PagerProgress {

    private final View panel;
    private final View spinner;
    private final TextView messageView;
    private final View refreshButton;
    private final int textColor;

    public PagerProgress(View panel) {
        this.panel = panel;
        spinner = panel.findViewById(R.id.pager_progress_bar);
        messageView = panel.findViewById(R.id.pager_progress_message);
        refreshButton = panel.findViewById(R.id.pager_progress_refresh);
        textColor = messageView.getCurrentTextColor();
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    /**
     * Whether the panel is set visible; unlike View.isShown this holds before the window is
     * attached, e.g. in the first onResume.
     */
    public boolean isShown() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void setMessage(String message, boolean error, boolean done) {
        messageView.setText(message);
        messageView.setTextColor(error ? errorColor() : textColor);
        spinner.setVisibility(done ? View.GONE : View.VISIBLE);
        refreshButton.setVisibility(done ? View.VISIBLE : View.GONE);
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        panel.setOnClickListener(listener);
    }

    public void setOnRefreshClickListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    private int errorColor() {
        TypedArray a = panel.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorError});
        int color = a.getColor(0, 0xffd32f2f);
        a.recycle();
        return color;
    }
}
