/*
 * Drives the wizard's opening page. It counts how many of three setup steps still remain (overlay
 * permission, service activation and sign-in, as reported by WizardActivity's static checks) and
 * picks the matching main description. With nothing left it hides the detailed text and checks the
 * mark; otherwise it shows the detailed text and unchecks. As on the other pages, the host must
 * implement IOnFocusRegistrable, and updateViews runs only from the focus callbacks.
 */
package org.telroro.apptranslator.settings.wizard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.wizard.IOnFocusListenable;
import org.telroro.apptranslator.settings.wizard.IOnFocusRegistrable;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

public class WizardIntroFragment extends WizardFragment implements IOnFocusListenable {

    private TextView mainDescriptionView;
    private TextView detailedDescriptionView;

    @SuppressWarnings("WeakerAccess")
    public WizardIntroFragment() {
    }

    public static WizardIntroFragment newInstance() {
        return new WizardIntroFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_intro, container, false);
        setCheckMarkView(view.findViewById(R.id.wizard_intro_checkmark));
        // Both text views are left as inflated here; updateViews fills them in.
        mainDescriptionView = (TextView) view.findViewById(R.id.wizard_intro_description_main);
        detailedDescriptionView = (TextView) view.findViewById(R.id.wizard_intro_description_detailed);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(this, "onAttach");
        // The host also needs OnNextPageRequestListener, which super.onAttach has already
        // enforced.
        if (context instanceof IOnFocusRegistrable) {
            ((IOnFocusRegistrable)context).registerFocusListenable(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IOnFocusRegistrable");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(this, "onDetach");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.log(this, "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Only regaining focus triggers a recount, using the animated check, which can lead to
            // a next-page request.
            updateViews(false);
        }
    }

    @Override
    public void onForceWindowFocusChanged() {
        Logger.log(this, "onForceWindowFocusChanged");
        // A forced recount checks immediately, with no rotation and no next-page request.
        updateViews(true);
    }

    private void updateViews(boolean immediate) {
        // Returns at once after onDetach, so no view or check mark is touched.
        if (isDetachRequested()) return;
        // Each pending step adds one, so steps is 0 to 3. For example, overlay and sign-in still
        // pending with the service active gives 1 + 0 + 1 = 2.
        int steps =
                (WizardActivity.needToAllowOverlay() ? 1 : 0)
                +(WizardActivity.needToActivateService() ? 1 : 0)
                +(WizardActivity.needToSignIn() ? 1 : 0);
        Logger.log(this, "wizard steps: " + steps);
        if (steps == 0) {
            detailedDescriptionView.setVisibility(View.GONE);
        } else {
            detailedDescriptionView.setVisibility(View.VISIBLE);
            // The text is set again each time the view becomes visible.
            detailedDescriptionView.setText(R.string.wizard_intro_description_detailed);
        }
        // For example, steps = 2 shows wizard_intro_description_main_2 and unchecks. Any value
        // other than 0, 1 or 2 falls to the three-step text.
        if (steps == 0) {
            // all are done
            mainDescriptionView.setText(getString(R.string.wizard_intro_description_main_0));
            // check returns early if already checked, so repeated focus gains do not restart the
            // animation.
            check(immediate);
        } else if (steps == 1) {
            // 1 step
            mainDescriptionView.setText(getString(R.string.wizard_intro_description_main_1));
            uncheck();
        } else if (steps == 2) {
            // 2 steps
            mainDescriptionView.setText(getString(R.string.wizard_intro_description_main_2));
            uncheck();
        } else {
            // 3 steps
            mainDescriptionView.setText(getString(R.string.wizard_intro_description_main_3));
            uncheck();
        }
    }
}
