/*
 * Shows the no-network alert that PurchasableActivity.displayNoNetworkDialog opens when a purchase
 * is started without a connection; OK only closes it.
 */
package org.telroro.apptranslator.settings.credit.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.credit.PurchasableActivity;

/**
 * Displays an Alert Dialog notifying the user has no Network Connection.
 *
 */

public class NoNetworkDialogFragment extends DialogFragment
{
	// ***************
	// *** METHODS ***
	// ***************
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only logs; no state is saved beyond what DialogFragment keeps itself.
		Logger.log(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	/** {@inheritDoc} */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Logger.log(this, "onCreateDialog");
		// The host must extend PurchasableActivity or this cast throws ClassCastException; the
		// result is only used as the builder's Context.
		PurchasableActivity activity = (PurchasableActivity) getActivity();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.credit_no_network_dialog_title)
				.setMessage(R.string.credit_no_network_dialog_detail)
		        .setPositiveButton(android.R.string.ok, null)
				.create();
		return dialog;
	}
}
