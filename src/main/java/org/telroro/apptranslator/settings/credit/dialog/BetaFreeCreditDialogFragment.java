/*
 * Shows a plain informational dialog about the free credit given to beta users. It has a title, a
 * message and an OK button that only closes it, and nothing is passed back to the activity.
 */
package org.telroro.apptranslator.settings.credit.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.credit.CreditActivity;

/**
 * Displays a dialog explaining the Free Credit compensation for the Beta users.
 *
 */

public class BetaFreeCreditDialogFragment extends DialogFragment {
	// ***************
	// *** METHODS ***
	// ***************
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Logger.log(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	/** {@inheritDoc} */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Logger.log(this, "onCreateDialog");
		// The host must be a CreditActivity or the cast throws ClassCastException, even though
		// only its Context is used.
		CreditActivity activity = (CreditActivity) getActivity();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.credit_beta_free_dialog_title)
				.setMessage(R.string.credit_beta_free_dialog_detail)
		        .setPositiveButton(android.R.string.ok, null)
				.create();
		return dialog;
	}
}
