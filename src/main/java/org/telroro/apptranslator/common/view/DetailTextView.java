package org.telroro.apptranslator.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telroro.apptranslator.R;

/**
 * A row with an icon, a title and a detail line, built in code so it can be inflated from XML or
 * created with new. A progress mark shows while the row is loading and a countdown while its timer
 * runs; in both states the row is disabled and its click listener does not run.
 */
public class DetailTextView extends LinearLayout {
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView detailView;
    private ProgressBar progressView;
    private TextView timerView;

    private boolean isLoading = false;
    /**
     * Seconds left on the countdown; 0 means no countdown.
     */
    private long timer = 0;

    public DetailTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public DetailTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DetailTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Children: icon, a column with title over detail, then the progress mark and the countdown,
     * both hidden until needed.
     */
    private void init(AttributeSet attrs, int defStyle) {
        Context context = getContext();
        int padding = dp(16);
        int iconSize = dp(40);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, dp(8), padding, dp(8));
        setMinimumHeight(dp(64));

        // Touch feedback, unless the layout gave the row its own background
        if (getBackground() == null) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            setBackgroundResource(value.resourceId);
        }

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMargins(0, 0, padding, 0);
        addView(iconView, iconParams);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        detailView = new TextView(context);
        detailView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        column.addView(titleView);
        column.addView(detailView);
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressView.setVisibility(View.GONE);
        addView(progressView);

        timerView = new TextView(context);
        timerView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        timerView.setVisibility(View.GONE);
        addView(timerView);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.DetailTextView, defStyle, 0);
        titleView.setText(a.getString(R.styleable.DetailTextView_title_text));
        detailView.setText(a.getString(R.styleable.DetailTextView_detail_text));
        iconView.setImageDrawable(a.getDrawable(R.styleable.DetailTextView_icon_drawable));
        a.recycle();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setDetailText(CharSequence text) {
        detailView.setText(text);
    }

    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
        setIsLoading();
    }

    /**
     * Shows the countdown (seconds left, as mm:ss); 0 ends it. The caller ticks it every second.
     */
    public void setTimer(long seconds) {
        this.timer = seconds;
        setIsLoading();
    }

    /**
     * Reapplies the loading and countdown states: the marks and whether the row acts.
     */
    public void setIsLoading() {
        progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        timerView.setVisibility(timer > 0 ? View.VISIBLE : View.GONE);
        timerView.setText(DateUtils.formatElapsedTime(timer));
        setEnabled(!isLoading && timer <= 0);
    }

    // A loading or counting row ignores clicks, also ones made in code
    @Override
    public boolean performClick() {
        if (isLoading || timer > 0) {
            return false;
        }
        return super.performClick();
    }
}
