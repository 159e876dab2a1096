/*
 * Supplies the wizard pager's fragments from the page layout that WizardActivity computed. The
 * constructor copies the page count and each page's index once, so the activity must run
 * setPageNumbers before creating it. getItem maps a position to the fragment type whose copied
 * index equals it, and getCount reports the copied count.
 */
package org.telroro.apptranslator.settings.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.telroro.apptranslator.settings.wizard.fragments.WizardAccountFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardIntroFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardOverlayFragment;
import org.telroro.apptranslator.settings.wizard.fragments.WizardServiceFragment;

public class WizardScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private int nbPages;
    private int pageIntroNb;
    private int pageOverlayNb;
    private int pageServiceNb;
    private int pageAccountNb;

    /**
     * Takes a snapshot: later changes to the activity's page numbers are not seen.
     */
    public WizardScreenSlidePagerAdapter(WizardActivity wizardActivity, FragmentManager fm) {
        super(fm);
        nbPages = wizardActivity.nbPages;
        pageIntroNb = wizardActivity.pageIntroNb;
        pageOverlayNb = wizardActivity.pageOverlayNb;
        pageServiceNb = wizardActivity.pageServiceNb;
        pageAccountNb = wizardActivity.pageAccountNb;
    }

    @Override
    public Fragment getItem(int position) {
        // For positions below nbPages, each position matches exactly one index assigned by
        // setPageNumbers; absent pages hold -1 and never match.
        if (position == pageIntroNb)
            return WizardIntroFragment.newInstance();
        else if (position == pageOverlayNb)
            return WizardOverlayFragment.newInstance();
        else if (position == pageServiceNb)
            return WizardServiceFragment.newInstance();
        else if (position == pageAccountNb)
            return WizardAccountFragment.newInstance();
        else
            return null;
    }

    @Override
    public int getCount() {
        return nbPages;
    }
}
