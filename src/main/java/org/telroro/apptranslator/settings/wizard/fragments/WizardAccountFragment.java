/*
 * Drives the sign-in page of the wizard. When WizardActivity.needToSignIn() returns true it shows
 * the main panel with a wide sign-in button and unchecks the inherited check mark; otherwise it
 * shows the ok panel and checks the mark. The host activity must implement IOnFocusRegistrable so
 * that its focus events reach this fragment. Those focus callbacks are the only callers of
 * updateViews.
 */
package org.telroro.apptranslator.settings.wizard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.SignInButton;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.settings.wizard.IOnFocusListenable;
import org.telroro.apptranslator.settings.wizard.IOnFocusRegistrable;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

public class WizardAccountFragment extends WizardFragment implements IOnFocusListenable {

    private View mainView;
    private View okView;
    private SignInButton signInButton;

    @SuppressWarnings("WeakerAccess")
    public WizardAccountFragment() {
    }

    public static WizardAccountFragment newInstance() {
        return new WizardAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up once and kept in fields. updateViews dereferences them directly, so
        // it relies on onCreateView having run before any focus callback arrives.
        View view =  inflater.inflate(R.layout.wizard_account, container, false);
        okView = view.findViewById(R.id.wizard_account_ok_view);
        mainView = view.findViewById(R.id.wizard_account_main_view);
        setCheckMarkView(view.findViewById(R.id.wizard_account_checkmark));
        signInButton = (SignInButton) view.findViewById(R.id.wizard_account_sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // Clicks go to the shared GoogleTokenManager instance, not to this fragment. The page
        // reflects any change only when a focus callback next runs updateViews.
        signInButton.setOnClickListener(GoogleTokenManager.getInstance());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(this, "onAttach");
        // super.onAttach has already required OnNextPageRequestListener, so the host needs both
        // interfaces. Registering is what lets the activity's focus events reach
        // onWindowFocusChanged here.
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
        // Losing focus changes nothing. Regaining it refreshes with the animated check, which can
        // end in a next-page request.
        if (hasFocus) {
            updateViews(false);
        }
    }

    @Override
    public void onForceWindowFocusChanged() {
        Logger.log(this, "onForceWindowFocusChanged");
        // A forced refresh checks immediately: the icon switches with no rotation and no next-page
        // request.
        updateViews(true);
    }

    private void updateViews(boolean immediate) {
        // Once onDetach has set the flag, this returns without touching the views or the check
        // mark.
        if (isDetachRequested()) return;
        if (WizardActivity.needToSignIn()) {
            okView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
            uncheck();
        } else {
            okView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            check(immediate);
        }
    }
}
