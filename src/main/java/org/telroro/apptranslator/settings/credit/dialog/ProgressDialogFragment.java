/*
 * Provides the indeterminate loading dialog that PurchasableActivity shows and hides around
 * billing work. The user cannot cancel it, so it stays up until hideProgressDialog dismisses it.
 */
package org.telroro.apptranslator.settings.credit.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.credit.PurchasableActivity;

/**
 * Progress Dialog Fragment.
 *
 */

public class ProgressDialogFragment extends DialogFragment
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
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With cancelability off, Back presses and outside taps leave the dialog open, so its
		// owner must dismiss it, as hideProgressDialog does.
		setCancelable(false);
	}
	/** {@inheritDoc} */
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Logger.log(this, "onCreateDialog");
		PurchasableActivity activity = (PurchasableActivity) getActivity();
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(App.context.getString(R.string.credit_loading_google_iap));
		// Indeterminate because no amount of progress is known; the spinner runs until the dialog
		// is dismissed.
		dialog.setIndeterminate(true);
		return dialog;
	}
}
