/*
 * Holds one piece of on-screen text with its size, its screen position and whether it has been
 * translated. setTextLayout builds a text layout fitted to the bounds with AutoResizeTextView, and
 * drawing is handed to TextWidgetManager at the screen position. A static pending-time estimate,
 * shared by all widgets, drives getTimeRatio for progress display.
 */
package org.telroro.apptranslator.service.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.views.AutoResizeTextView;
import org.telroro.apptranslator.translation.ITranslatableText;

public class TextWidget implements ITranslatableText {
    /**
     * The request timeout in seconds, converted to milliseconds.
     */
    private static final float maxPendingTime = 1000.0f * App.context.getResources().getInteger(R.integer.requestTimeoutS);
    private static final float minPendingTime = App.context.getResources().getInteger(R.integer.requestTickTimeMs);
    /**
     * The last measured request time, shared by all widgets and kept between minPendingTime and
     * maxPendingTime by updatePendingTime.
     */
    public static float lastPendingTime = maxPendingTime;
    private Context context;
    private AutoResizeTextView measureView;
    private Layout textLayout = null;
    private Rect screenBounds;
    private Rect bounds;
    private CharSequence text;
    public long creationTime;
    public boolean wasPending = false;
    private boolean isTranslated = false;

    public TextWidget(Context context, int width, int height, CharSequence text) {
        this.context = context;
        this.bounds = new Rect(0, 0, width, height);
        // Only left and top change later, through setScreenBounds; right and bottom stay at the
        // first width and height.
        this.screenBounds = new Rect(0, 0, width, height);
        this.text = text;
        creationTime = SystemClock.elapsedRealtime();
    }

    public static float getTimeRatio(long creationTime) {
        long time = SystemClock.elapsedRealtime();
        float ratio = Math.min(1.0f, (time - creationTime) / TextWidget.lastPendingTime);
        // The ratio is linear up to 0.78, then slows down. Example: lastPendingTime 2000,
        // maxPendingTime 10000, 1800 ms elapsed: the raw ratio is 0.9, so it becomes
        // (1800-1560)*0.22/10000+0.78 ≈ 0.785. It is capped at 1.
        return ratio > 0.78f ? Math.min(1.0f, (time - (creationTime + TextWidget.lastPendingTime * 0.78f)) * (1.0f - 0.78f) / TextWidget.maxPendingTime + 0.78f) : ratio;
    }

    public static void updatePendingTime(long creationTime) {
        // Clamps the elapsed time. With a minPendingTime of 200, an elapsed time of 50 gives 200,
        // and anything past maxPendingTime gives maxPendingTime.
        TextWidget.lastPendingTime = Math.max(TextWidget.minPendingTime, Math.min(TextWidget.maxPendingTime, SystemClock.elapsedRealtime() - creationTime));
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getScreenBounds() {
        return screenBounds;
    }

    public void setScreenBounds(int newLeft, int newTop) {
        this.screenBounds.left = newLeft;
        this.screenBounds.top = newTop;
    }

    public Layout getTextLayout() {
        return textLayout;
    }

    /**
     * Does nothing until setTextLayout has created measureView; getTextSize needs that too.
     */
    public void forceTextSize(float textSize, int textColor, int alpha) {
        if (measureView == null) {
            return;
        }
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        TextPaint textPaint = measureView.getPaint();
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(alpha);
        textLayout = measureView.getStaticLayout(textPaint, getWidth());
    }

    public float getTextSize() {
        return this.measureView.getTextSize();
    }

    public void setTextLayout(int textColor, int alpha) {
        int width = getWidth();
        int height = getHeight();
        // A new measuring view on each call; resizeText fits the text into the widget's width and
        // height before the layout is built at that width.
        measureView = new AutoResizeTextView(context);
        measureView.setText(getText());
        measureView.resizeText(width, height);

        TextPaint textPaint = measureView.getPaint();
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(alpha);

        this.textLayout = measureView.getStaticLayout(textPaint, width);
    }

    public int getWidth() {
        return bounds.width();
    }

    public int getHeight() {
        return bounds.height();
    }

    /**
     * @return The {@link CharSequence} representing the text
     */
    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public void setTranslatedText(CharSequence translation) {
        // The translation is padded with a space on each side, then measured again by the manager,
        // and only then marked as translated.
        this.text = " " + translation + " ";
        TextWidgetManager.getInstance().onMeasure(this);
        setTranslated();
    }

    public boolean isTranslationPending() {
        // Pending only if untranslated, a user email is stored, characters remain in the bank and
        // the network is connected; otherwise OverlayView asks for no further pass for this
        // widget.
        return (!isTranslated() && SharedPreferencesManager.getInstance().getUserEmail() != null && SharedPreferencesManager.getInstance().getCharacterBank() > 0 && NetworkConnectionManager.getInstance().isConnected());
    }

    @Override
    public boolean isTranslated() {
        return isTranslated;
    }

    private void setTranslated() {
        isTranslated = true;
    }

    public void onDraw(Canvas canvas) {
        // Draws at screenBounds' top-left, which OverlayView sets just before each call.
        TextWidgetManager.getInstance().onDraw(canvas, screenBounds.left, screenBounds.top, this);
    }
}
