/*
 * With the overlay already granted when the wizard is built, the pager gets three pages: intro,
 * service and account. The test checks that the next item's title follows the page: Next, then
 * Skip, then Quit on the last page. Enabling the service afterwards keeps the page count but makes
 * next jump from the intro straight to the account page. The click helper reads the next item's
 * title after each step.
 */
package org.telroro.apptranslator.settings.wizard;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import org.telroro.apptranslator.R;

import backend.BackendServer;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telroro.apptranslator.settings.SettingsSupport.text;

/** Pages exist only for the steps missing at start; the menu and the next-page walk follow them. */
@RunWith(RobolectricTestRunner.class)
public class WizardPagesTest {

    @Test
    public void numbersOnlyTheMissingStepsAndStepsOverThoseMetSince() throws Exception {
        BackendServer.start();
        Device.setOverlayGranted(true);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().windowFocusChanged(true).get();
        ViewPager pager = wizard.findViewById(R.id.wizard_pager);
        assertEquals("intro, service, account", 3, pager.getAdapter().getCount());
        assertTrue(text(wizard.findViewById(R.id.wizard_intro_description_main)).contains(wizard.getString(R.string.wizard_intro_description_main_2)));

        // Item 0 clicks nothing, so this only reads the title shown on the intro page.
        assertEquals("Next", click(wizard, 0));
        assertEquals("service page, the account follows", "Skip", click(wizard, R.id.wizard_menu_next));
        assertEquals("account page, the last", "Quit", click(wizard, R.id.wizard_menu_next));

        // Enabled after the pages exist, so the service page stays in the pager but is now met.
        Device.setServiceEnabled(true);
        // Two clicks on previous go from the account page back through the service page to the
        // intro.
        click(wizard, R.id.wizard_menu_previous);
        assertEquals("Next", click(wizard, R.id.wizard_menu_previous));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Quit", click(wizard, R.id.wizard_menu_next));
        // Next from the intro lands on index 2, the account page, passing over the met service
        // step.
        assertEquals("the service page is stepped over", 2, pager.getCurrentItem());
    }

    /** Clicks the menu item (0: none) and returns the title the next item then shows. */
    private static String click(WizardActivity wizard, int item) {
        // Zero means no click, only a read of the title for the current page.
        if (item != 0) shadowOf(wizard).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        // Read after idling, so the title reflects the menu as updated for the new page.
        return shadowOf(wizard).getOptionsMenu().findItem(R.id.wizard_menu_next).getTitle().toString();
    }
}
