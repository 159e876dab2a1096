/*
 * Drives the service-activation page of the wizard. When WizardActivity.needToActivateService()
 * returns true it shows the main panel and two service controls and unchecks the mark; otherwise
 * it shows the ok panel and checks it. Both controls forward a press to the host through
 * OnServiceButtonPressedListener and do nothing else. The page reflects any change only when a
 * focus callback next calls updateViews. The host must implement that listener,
 * IOnFocusRegistrable and the base class's OnNextPageRequestListener, or onAttach throws.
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

public class WizardServiceFragment extends WizardFragment implements IOnFocusListenable {

    private View mainView;
    private View okView;
    private View serviceImageButton, serviceButton;
    private OnServiceButtonPressedListener mServiceListener;

    @SuppressWarnings("WeakerAccess")
    public WizardServiceFragment() {
    }

    public static WizardServiceFragment newInstance() {
        return new WizardServiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.wizard_service, container, false);
        okView = view.findViewById(R.id.wizard_service_ok_view);
        mainView = view.findViewById(R.id.wizard_service_main_view);
        setCheckMarkView(view.findViewById(R.id.wizard_service_checkmark));
        // Two separate controls, an image and a button, lead to the same callback.
        serviceImageButton = view.findViewById(R.id.wizard_service_image_button);
        serviceButton = view.findViewById(R.id.wizard_service_button);
        // The listener is read at click time, so a click after onDetach has cleared it is ignored.
        serviceImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mServiceListener != null) mServiceListener.onServiceButtonPressed();
            }
        });
        // Same forwarding as the image control, so either one reaches onServiceButtonPressed.
        serviceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mServiceListener != null) mServiceListener.onServiceButtonPressed();
            }
        });
        return view;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.log(this, "onWindowFocusChanged:" + hasFocus);
        if (hasFocus) {
            // Regaining focus refreshes with the animated check, which can end in a next-page
            // request; losing focus changes nothing.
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
        // listener throws before it is registered for focus events.
        if (context instanceof OnServiceButtonPressedListener) {
            mServiceListener = (OnServiceButtonPressedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnServiceButtonPressedListener");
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
        // Clearing the listener keeps later clicks on either control from reaching an activity
        // this fragment has left.
        mServiceListener = null;
    }

    private void updateViews(boolean immediate) {
        // After onDetach the flag stays set, so no view or check mark changes again.
        if (isDetachRequested()) return;
        // Both service controls are hidden or shown together with the main panel, and the ok panel
        // takes the opposite state.
        if (WizardActivity.needToActivateService()) {
            okView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
            serviceImageButton.setVisibility(View.VISIBLE);
            serviceButton.setVisibility(View.VISIBLE);
            uncheck();
        } else {
            okView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            serviceImageButton.setVisibility(View.GONE);
            serviceButton.setVisibility(View.GONE);
            // check is a no-op if the mark is already checked, so repeated focus gains do not
            // reschedule the next-page request.
            check(immediate);
        }
    }

    public interface OnServiceButtonPressedListener {
        public void onServiceButtonPressed();
    }
}
