/*
 * Identifies a text widget for caching and translation by its size, package name and text, and
 * carries the widget's position for reference. Equality and hashing leave out left and top, so
 * same-sized widgets with the same text in the same package, anywhere on screen, map to one cache
 * entry.
 */
package org.telroro.apptranslator.service.widgets;

import android.graphics.Rect;

import org.telroro.apptranslator.translation.ICharSequenceKey;

public class WidgetKey implements ICharSequenceKey {
    public int left, top;
    public int width;
    public int height;
    public String text;
    public String packageName;

    /**
     * The position and size are copied from the Rect, so later changes to bounds do not affect the
     * key.
     */
    public WidgetKey(Rect bounds, String packageName, String text) {
        this.left = bounds.left;
        this.top = bounds.top;
        this.width = bounds.width();
        this.height = bounds.height();
        this.packageName = packageName;
        this.text = text;
    }

    @Override
    public CharSequence getKey() {
        // The text serves as the character-sequence key that the translation side uses to look up
        // this widget.
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WidgetKey that = (WidgetKey) o;

        if (width != that.width) return false;
        if (height != that.height) return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
            return false;
        return text != null ? text.equals(that.text) : that.text == null;

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals with the usual 31 multiplier, and a null package or
        // text adds 0, so keys that are equal always hash alike.
        int result = width;
        result = 31 * result + height;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
