package org.telroro.apptranslator.service.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Never shown: it only measures its text. resizeText shrinks the text size until the text, wrapped
 * to the box width, fits the box height (or the minimum size is reached).
 */
public class AutoResizeTextView extends TextView {
    /**
     * Smallest text size, in sp, that resizeText goes down to.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    /**
     * Starts from the current text size and steps down one pixel at a time.
     */
    public void resizeText(int width, int height) {
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        TextPaint textPaint = new TextPaint(getPaint());
        float textSize = getTextSize();
        while (textSize > minTextSize && getStaticLayout(textPaint, width).getHeight() > height) {
            textSize = Math.max(minTextSize, textSize - 1);
            textPaint.setTextSize(textSize);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Lays the text out in lines of the given width, centred.
     */
    public StaticLayout getStaticLayout(TextPaint textPaint, int width) {
        return new StaticLayout(getText(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
    }
}
