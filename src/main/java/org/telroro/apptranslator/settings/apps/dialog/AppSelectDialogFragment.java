/*
 * Builds the app-selection list dialog from state held by the hosting MainActivity: the title
 * comes from a string resource, while the list adapter and its click listener both come from the
 * activity's appsManager, so item rendering and selection handling happen there.
 */
package org.telroro.apptranslator.settings.apps.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.MainActivity;

public class AppSelectDialogFragment extends DialogFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.log(this, "onCreateDialog");
        // The cast requires the host to be a MainActivity, and its appsManager must already exist
        // when the dialog is created.
        MainActivity mainActivity = (MainActivity) getActivity();
        return new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.apps_list_title)
                .setAdapter(mainActivity.appsManager.candidateAppsArrayAdaptor, mainActivity.appsManager.onCandidateAppsListClickListener)
                .setPositiveButton(null, null)
                .create();
    }




}
