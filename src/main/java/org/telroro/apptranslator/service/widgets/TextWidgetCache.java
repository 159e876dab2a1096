/*
 * Keeps TextWidgets by key in least-recently-used order, with a size cap taken from a resource.
 */
package org.telroro.apptranslator.service.widgets;

import java.util.LinkedHashMap;
import java.util.Map;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;

public class TextWidgetCache extends LinkedHashMap<WidgetKey, TextWidget> {
    private int maxSize;

    public TextWidgetCache() {
        super(16, 0.75f, true); // Create LRU cache (accessOrder=true)
        maxSize = App.context.getResources().getInteger(R.integer.widgetCacheSize);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<WidgetKey, TextWidget> eldest) {
        // Checked after each insert; access order makes get refresh an entry, so the entry least
        // recently used is dropped first.
        return size() > maxSize;
    }
}
