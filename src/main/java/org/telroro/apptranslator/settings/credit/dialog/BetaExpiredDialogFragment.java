/*
 * Builds the dialog telling the user the beta period is over. Its OK button opens the app's store
 * page, first through the market link string and, if no installed app can handle that link,
 * through the web link string. Cancel has a null listener, so it only closes the dialog.
 */
package org.telroro.apptranslator.settings.credit.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.settings.credit.CreditActivity;

/**
 * Displays a dialog showing that the beta time is over and suggesting the users to
 * download the full version.
 *
 */

public class BetaExpiredDialogFragment extends DialogFragment {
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
		// The host must be a CreditActivity, or this cast throws ClassCastException; the result is
		// only used as the builder's Context.
		CreditActivity activity = (CreditActivity) getActivity();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.credit_beta_expired_dialog_title)
				.setMessage(R.string.credit_beta_expired_dialog_detail)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        try {
							// A market URI needs an installed app that can handle it. When there
							// is none, startActivity throws ActivityNotFoundException and the
							// catch below retries with the web link.
							Uri uri = Uri.parse(App.context.getString(R.string.app_store_market_link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Uri uri = Uri.parse(App.context.getString(R.string.app_store_http_link));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		return dialog;
	}

}
