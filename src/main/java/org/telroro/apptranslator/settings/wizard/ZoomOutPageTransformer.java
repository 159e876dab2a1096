package org.telroro.apptranslator.settings.wizard;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the wizard pages as they slide away from the centre, keeping neighbours
 * side by side. position is 0 for the centred page, -1 and 1 for the pages just off either side.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0);
            return;
        }

        float offset = Math.abs(position);
        float scale = 1 - (1 - MIN_SCALE) * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Scaling leaves a gap on each side; pull the page back towards the centre to close it
        page.setTranslationX(-Math.signum(position) * page.getWidth() * (1 - scale) / 2);
        page.setAlpha(1 - (1 - MIN_ALPHA) * offset);
    }
}
