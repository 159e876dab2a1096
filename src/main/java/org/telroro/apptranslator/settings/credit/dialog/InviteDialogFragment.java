/*
 * Asks the user about sending invitations. On OK it hands off to the hosting CreditActivity's
 * appInvite method, and Cancel closes the dialog without calling the activity.
 */
package org.telroro.apptranslator.settings.credit.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.credit.CreditActivity;

/**
 * Displays a dialog about invitations, and launches the App Invites process on
 * positive button click.
 *
 */

public class InviteDialogFragment extends DialogFragment
{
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
		// Declared final so the anonymous click listener can capture it. The host must be a
		// CreditActivity or the cast throws ClassCastException.
		final CreditActivity creditActivity = (CreditActivity) getActivity();
		AlertDialog dialog = new AlertDialog.Builder(creditActivity)
			.setTitle(R.string.credit_invitation_dialog_title)
			.setMessage(R.string.credit_invitation_dialog_detail)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	        {
		        public void onClick(DialogInterface dialog, int which)
		        {
					// AlertDialog dismisses itself after a button click, so the invite flow starts
					// with this dialog already closing.
					creditActivity.appInvite();
		        }
	        })
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		return dialog;
	}

}
