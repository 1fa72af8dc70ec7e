package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Message panel over the channel pages: a spinner while loading, then the message with a refresh
 * button once done; an error message takes the theme's error colour.
 */
public class PagerProgress extends FrameLayout {

    private final ProgressBar spinner;
    private final TextView messageView;
    private final Button refreshButton;
    private final int textColor;

    public PagerProgress(@NonNull Context context) {
        this(context, null);
    }

    public PagerProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding, 0, padding);
        refreshButton = new Button(context);
        refreshButton.setText(R.string.refresh);
        textColor = messageView.getCurrentTextColor();

        column.addView(spinner);
        column.addView(messageView);
        column.addView(refreshButton);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Whether the panel is set visible. Unlike View.isShown it does not depend on the window being
     * attached, so it holds in the first onResume too.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    public void setMessage(String message, boolean error, boolean done) {
        messageView.setText(message);
        messageView.setTextColor(error ? errorColor() : textColor);
        spinner.setVisibility(done ? GONE : VISIBLE);
        refreshButton.setVisibility(done ? VISIBLE : GONE);
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }

    public void setOnRefreshClickListener(View.OnClickListener listener) {
        refreshButton.setOnClickListener(listener);
    }

    private int errorColor() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.colorError});
        int color = a.getColor(0, 0xffd32f2f);
        a.recycle();
        return color;
    }
}
