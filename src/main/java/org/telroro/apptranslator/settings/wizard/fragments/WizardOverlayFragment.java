/*
 * Drives the overlay-permission page of the wizard. When WizardActivity.needToAllowOverlay()
 * returns true it shows the main panel and grant button and unchecks the mark; otherwise it shows
 * the ok panel and checks it. Pressing the grant button is only forwarded to the host through
 * OnOverlayButtonPressedListener. The page reflects any change only when a focus callback next
 * calls updateViews. The host must implement that listener, IOnFocusRegistrable and the base
 * class's OnNextPageRequestListener, or onAttach throws.
 */
package org.telroro.apptranslator.settings.wizard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.wizard.IOnFocusListenable;
import org.telroro.apptranslator.settings.wizard.IOnFocusRegistrable;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

public class WizardOverlayFragment extends WizardFragment implements IOnFocusListenable {

    private View mainView;
    private View okView;
    private View overlayButton;
    private OnOverlayButtonPressedListener mOverlayListener;

    @SuppressWarnings("WeakerAccess")
    public WizardOverlayFragment() {
    }

    public static WizardOverlayFragment newInstance() {
        return new WizardOverlayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.wizard_overlay, container, false);
        okView = view.findViewById(R.id.wizard_overlay_ok_view);
        mainView = view.findViewById(R.id.wizard_overlay_main_view);
        setCheckMarkView(view.findViewById(R.id.wizard_overlay_checkmark));
        overlayButton = view.findViewById(R.id.wizard_overlay_grant_button);
        // The listener is read at click time, so a click after onDetach has cleared it is ignored.
        overlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mOverlayListener != null) mOverlayListener.onOverlayButtonPressed();
            }
        });
        return view;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.log(this, "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Regaining focus refreshes with the animated check; losing focus changes nothing.
            updateViews(false);
        }
    }

    @Override
    public void onForceWindowFocusChanged() {
        Logger.log(this, "onForceWindowFocusChanged");
        // A forced refresh switches the icon at once, with no rotation and no next-page request.
        updateViews(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(this, "onAttach");
        // super.onAttach has already checked OnNextPageRequestListener. A host missing this
        // listener throws before it is ever registered for focus events.
        if (context instanceof OnOverlayButtonPressedListener) {
            mOverlayListener = (OnOverlayButtonPressedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOverlayButtonPressedListener");
        }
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
        // Clearing the listener keeps later clicks from reaching an activity this fragment has
        // left.
        mOverlayListener = null;
    }

    private void updateViews(boolean immediate) {
        // After onDetach the flag stays set, so no panel or check mark changes again.
        if (isDetachRequested()) return;
        // The visibility of the two panels and the button is always set together, so exactly one
        // of the two panels shows after each refresh.
        if (WizardActivity.needToAllowOverlay()) {
            okView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
            overlayButton.setVisibility(View.VISIBLE);
            uncheck();
        } else {
            okView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            overlayButton.setVisibility(View.GONE);
            check(immediate);
        }
    }

    public interface OnOverlayButtonPressedListener {
        public void onOverlayButtonPressed();
    }
}
