package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Play services' sign-in button (Play services cannot run here): a clickable
 * frame holding a plain text label. Clicks go to the frame's own OnClickListener.
 */
public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    private final TextView label;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setSize(SIZE_STANDARD);
    }

    /**
     * The wide button spells out the provider, the standard one does not.
     */
    public void setSize(int size) {
        label.setText(size == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }
}
