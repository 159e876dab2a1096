/*
 * Keeps a process-wide cache of translated text overlays and draws each one onto a canvas. put()
 * creates a widget for a key, stores it under cacheLock, chooses theme colors from the package
 * configuration and hands the widget to TranslationManager. onMeasure() lays out the text and
 * brings font sizes in line with translated neighbours, and onDraw() paints either a pending
 * progress bar, an error border or the finished text. The theme colors written by put() sit in
 * shared fields that onMeasure() and onDraw() read later, and onDraw() also overwrites shared Rect
 * and Paint objects on every call.
 */
package org.telroro.apptranslator.service.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.BackgroundBus;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.common.TranslationTheme;
import org.telroro.apptranslator.translation.TranslationManager;
import org.telroro.apptranslator.translation.TranslationRequest;

public class TextWidgetManager {

    /**
     * The holder class is initialized only on the first getInstance() call, so the singleton and
     * its resource lookups are created lazily, and JVM class initialization builds it exactly
     * once.
     */
    private static class InstanceHolder {
        private static final TextWidgetManager instance = new TextWidgetManager();
    }

    public static TextWidgetManager getInstance() {
        return InstanceHolder.instance;
    }

    // Locks accesses to textWidgetCache
    private final Object cacheLock = new Object();

    // Cache of all text widgets.
    private TextWidgetCache textWidgetCache = new TextWidgetCache();

    /**
     * Resource colors are read once in the constructor, so a change of resources after the
     * singleton exists is not picked up.
     */
    @ColorInt private final int errorColor;

    @ColorInt private final int borderColorLight;
    @ColorInt private final int backgroundColorLight;
    @ColorInt private final int textColorLight;

    @ColorInt private final int borderColorDark;
    @ColorInt private final int backgroundColorDark;
    @ColorInt private final int textColorDark;

    // Loading progress bar height when translating
    private final int progressBarHeight;

    // Translated text field border width, text background width
    private final int borderWidth;

    /**
     * These are passed to Paint.setAlpha, which takes values from 0 (transparent) to 255 (opaque).
     */
    private final int borderOpacity;
    private final int backgroundOpacity;
    private final int textOpacity;

    private TextWidgetManager() {

        Resources resources = App.context.getResources();

        // Default error color
        errorColor = ContextCompat.getColor(App.context, R.color.widgetErrorBorder);

        // Theme colors
        borderColorLight = ContextCompat.getColor(App.context, R.color.widgetBorderLight);
        backgroundColorLight = ContextCompat.getColor(App.context, R.color.widgetBackgroundLight);
        textColorLight = ContextCompat.getColor(App.context, R.color.widgetTextLight);

        borderColorDark = ContextCompat.getColor(App.context, R.color.widgetBorderDark);
        backgroundColorDark = ContextCompat.getColor(App.context, R.color.widgetBackgroundDark);
        textColorDark = ContextCompat.getColor(App.context, R.color.widgetTextDark);

        // Math.max keeps the bar at least 2 px thick on low-density screens, for example 2 dp at
        // 120 dpi gives 1.5, which the cast cuts to 1 and the max raises to 2.
        progressBarHeight = Math.max(2,
                (int) convertDpToPixel(resources.getInteger(R.integer.widgetProgressBarHeight)));

        borderWidth = Math.max(2,
                (int) convertDpToPixel(resources.getInteger(R.integer.widgetBorderWidth)));

        borderOpacity = resources.getInteger(R.integer.widgetBorderOpacity);
        backgroundOpacity = resources.getInteger(R.integer.widgetBackgroundOpacity);
        textOpacity = resources.getInteger(R.integer.widgetTextOpacity);

        progressBarBounds = new Rect();
        innerBounds = new Rect();
        bounds = new Rect();

        paint = new Paint();

        // Register on the UI bus
        UIBus.getInstance().register(this);

        // Register on the background bus
        BackgroundBus.getInstance().register(this);
    }

    /**
     * Scales by densityDpi / 160, the baseline density, for example 4 dp on a 480 dpi screen gives
     * 4 * 3 = 12 px.
     */
    public static float convertDpToPixel(float dp){
        return dp * (App.context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Inverse of convertDpToPixel, for example 12 px at 480 dpi gives 4 dp.
     */
    public static float convertPixelsToDp(float px){
        return px / (App.context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public void clear() {
        synchronized (cacheLock) {
            textWidgetCache.clear();
        }
    }

    public TextWidget get(WidgetKey key) {
        synchronized (cacheLock) {
            return textWidgetCache.get(key);
        }
    }

    /**
     * Written by put() from the package theme and read by onMeasure() and onDraw(), so they hold
     * the theme of whichever package put() was last called for.
     */
    @ColorInt private int borderColor;
    @ColorInt private int backgroundColor;
    @ColorInt private int textColor;

    // Creates and caches a new widget, then requests its translation.
    public void put(WidgetKey key) {
        TextWidget widget;
        synchronized (cacheLock) {
            // A key already in the cache ends the call with no new widget and no new translation
            // request. Keys compare by size, package and text only, so an equal widget at another
            // position counts as a duplicate.
            if (textWidgetCache.get(key) != null) {
                return;
            }

            // The widget is cached before the configuration checks below, so if those checks fail
            // it stays cached and untranslated, and later put() calls for the same key return
            // early.
            widget = new TextWidget(App.context, key.width, key.height, key.text);
            textWidgetCache.put(key, widget);

            Logger.log(this, "textWidgetCache size:" + textWidgetCache.size());
        }

        PackageConfiguration packageConfiguration =
                PackageConfigurationManager.getInstance().getPackageConfiguration(key.packageName);
        if (packageConfiguration == null) {
            Logger.log(this, "ERROR: no package configuration info for " + key.packageName);
            return;
        }

        String fromLanguage = packageConfiguration.fromLanguage;
        String toLanguage = packageConfiguration.toLanguage;

        if (fromLanguage == null || toLanguage == null) {
            Logger.log(this, "ERROR: null language(s) in package configuration info for " + key.packageName);
            return;
        }

        TranslationTheme theme = packageConfiguration.theme;
        // Only LIGHT and DARK set colors; for any other theme value the previous colors stay in
        // place.
        switch (theme) {
            case LIGHT:
                borderColor = borderColorLight;
                backgroundColor = backgroundColorLight;
                textColor = textColorLight;
                break;
            case DARK:
                borderColor = borderColorDark;
                backgroundColor = backgroundColorDark;
                textColor = textColorDark;
                break;
        }

        // Any exception from building or sending the request is printed and swallowed, which
        // leaves the widget cached but untranslated.
        try {
            TranslationRequest request = new TranslationRequest(key, fromLanguage, toLanguage, widget);
            TranslationManager.getInstance().translate(request, key.packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creates the text layout and adjusts font size if necessary
    public void onMeasure(TextWidget widget) {

        // The layout is built before the comparison loop because the loop reads getTextSize() from
        // it.
        widget.setTextLayout(textColor, textOpacity);

        // Align text size with translated widgets of the same size in the same row or column
        synchronized (cacheLock) {
            // Runs under cacheLock so the cache cannot change while it is scanned; forceTextSize
            // may change the other widget as well as this one.
            for (TextWidget comparedWidget : textWidgetCache.values()) {
                if (!comparedWidget.isTranslated()) {
                    continue;
                }
                if (comparedWidget.getBounds().width() != widget.getBounds().width()
                        || comparedWidget.getBounds().height() != widget.getBounds().height()) {
                    continue;
                }
                // A widget is skipped only when both left and top differ, so a widget that shares
                // either a column (left) or a row (top) is still compared.
                if (comparedWidget.getBounds().left != widget.getBounds().left
                        && comparedWidget.getBounds().top != widget.getBounds().top) {
                    continue;
                }
                float size = widget.getTextSize();
                float otherSize = comparedWidget.getTextSize();
                // The larger size is forced down to the smaller only when they are within a factor
                // of two. For example, 14 and 12 become 12 and 12, because 14 < 24, while 30 and
                // 12 stay as they are, because 30 >= 24. Equal sizes, including the widget
                // compared with itself, change nothing.
                if (size > otherSize && size < otherSize * 2) {
                    widget.forceTextSize(otherSize, textColor, textOpacity);
                } else if (otherSize > size && otherSize < size * 2) {
                    comparedWidget.forceTextSize(size, textColor, textOpacity);
                }
            }
        }
    }

    /**
     * Allocated once in the constructor and overwritten by each onDraw call, so concurrent onDraw
     * calls would share them.
     */
    private Rect progressBarBounds;
    private Rect innerBounds;
    private Rect bounds;
    private Paint paint;

    public void onDraw(Canvas canvas, int left, int top, TextWidget widget) {

        // The bounds come from the caller's position and the widget's size, not from its key, so
        // the same cached widget can be drawn anywhere.
        bounds.left = left;
        bounds.top = top;
        bounds.right = left + widget.getWidth();
        bounds.bottom = top + widget.getHeight();

        if (!widget.isTranslated()) {
            //////////////////////////////////////
            // if not translated, display
            //     - a stroke of color backgroundColor inside bounds
            // and if translation can proceed, display
            //     - a progress bar of color borderColor for elapsed time
            // otherwise, display
            //     - a stroke of color errorColor
            //////////////////////////////////////

            // Draw an inner rectangle of background color
            innerBounds.left = bounds.left + borderWidth;
            // The inner rectangle is inset by borderWidth on every side, so the stroke drawn on it
            // stays inside the outer bounds.
            innerBounds.right = bounds.right - borderWidth;
            innerBounds.top = bounds.top + borderWidth;
            innerBounds.bottom = bounds.bottom - borderWidth;

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(backgroundColor);
            // setAlpha comes after setColor because setColor replaces the alpha with the alpha of
            // the new color.
            paint.setAlpha(borderOpacity);
            canvas.drawRect(innerBounds, paint);

            // Without characters left, user email or network, show the error border
            if (SharedPreferencesManager.getInstance().getCharacterBank() <= 0
                    || SharedPreferencesManager.getInstance().getUserEmail() == null
                    || !NetworkConnectionManager.getInstance().isConnected()) {
                // setColor resets the alpha to errorColor's own alpha, so this border ignores
                // borderOpacity. The stroke width is still borderWidth from above.
                paint.setColor(errorColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bounds, paint);
            } else {
                // Draw a progress bar along the bottom, growing with elapsed time

                widget.wasPending = true;

                // The bar's right edge is clamped to bounds.right, so a ratio above 1 cannot draw
                // past the widget. For example, with a width of 200 and a ratio of 0.25 the bar
                // ends 50 px from the left.
                float ratio = TextWidget.getTimeRatio(widget.creationTime);
                progressBarBounds.bottom = bounds.bottom;
                progressBarBounds.left = bounds.left;
                progressBarBounds.right = Math.min(
                        (int) (progressBarBounds.left + ratio * bounds.width()), bounds.right);
                // The bar height is capped at a quarter of the widget height, for example a 20 px
                // tall widget with progressBarHeight 6 gets a 5 px bar.
                progressBarBounds.top = progressBarBounds.bottom
                        - Math.min(progressBarHeight, bounds.height() / 4);

                // A background patch is drawn behind the bar that reaches borderWidth past its
                // right end and above its top, clamped on the right to bounds.right.
                innerBounds.left = bounds.left;
                innerBounds.bottom = bounds.bottom;
                innerBounds.right = Math.min(progressBarBounds.right + borderWidth, bounds.right);
                innerBounds.top = progressBarBounds.top - borderWidth;

                // The alpha set before this is replaced by the setColor calls that follow, so
                // these fills use the colors' own alpha.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundColor);
                canvas.drawRect(innerBounds, paint);

                paint.setColor(borderColor);
                canvas.drawRect(progressBarBounds, paint);

                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(bounds, paint);
            }
        } else {
            /////////////////////////////////////
            // if translated, display
            //     - a filled background
            //     - a stroke of borderColor
            //     - the text, vertically centered
            /////////////////////////////////////

            if (widget.wasPending) {
                widget.wasPending = false;
                TextWidget.updatePendingTime(widget.creationTime);
            }

            // fill background
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            // setAlpha follows setColor here too, so the fill uses backgroundOpacity.
            paint.setAlpha(backgroundOpacity);
            canvas.drawRect(bounds, paint);
            // Draw edges
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            paint.setAlpha(borderOpacity);
            canvas.drawRect(bounds, paint);

            // bounds is changed after the border is drawn to center the text layout vertically,
            // for example 100 px of widget height and a 40 px layout put the text 30 px below top.
            // The next onDraw call resets bounds at its start.
            bounds.top = top + (widget.getHeight() - widget.getTextLayout().getHeight()) / 2;
            bounds.bottom = bounds.top + widget.getTextLayout().getHeight();
            // Save canvas translation and move to text origin
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Draw text
            widget.getTextLayout().draw(canvas);
            // Restore translation
            canvas.restore();
        }
    }

}
