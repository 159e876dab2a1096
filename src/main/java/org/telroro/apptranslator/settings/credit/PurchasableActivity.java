package org.telroro.apptranslator.settings.credit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.settings.credit.dialog.NoNetworkDialogFragment;
import org.telroro.apptranslator.settings.credit.dialog.ProgressDialogFragment;
import org.telroro.apptranslator.settings.credit.util.IabHelper;
import org.telroro.apptranslator.settings.credit.util.IabResult;
import org.telroro.apptranslator.settings.credit.util.Purchase;

/**
 * Base {@link AppCompatActivity} class for {@link Activity}'s that want to use Google
 * Play's In-App-Billing API.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class PurchasableActivity extends AppCompatActivity {

	/** Request IAP result code. */
	static final int RC_IAP_REQUEST = 10001;

	/** The {@link IabHelper} instance. */
	protected IabHelper iabHelper = null;
	/** {@link NoNetworkDialogFragment} instance. */
	private NoNetworkDialogFragment noNetworkDialog = null;
	/** {@link ProgressDialogFragment} instance. */
	private ProgressDialogFragment progressDialog = null;
	// **********************
	// *** IMPLEMENTATION ***
	// **********************
	/** Callback for when a purchase is finished. */
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener()
			{
				// Runs when the purchase flow ends. On a failed result or a payload mismatch it
				// returns before onPurchaseFinishedSuccess, so subclasses only see verified
				// purchases.
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					Logger.log(PurchasableActivity.class.getSimpleName(),
							"Purchase finished: " + result + ", purchase: " + purchase);
	
					// if we were disposed of in the meantime, quit.
					if (iabHelper == null) return;
	
					// The || short-circuits, so the payload is checked only when the result is not
					// a failure. A payload mismatch takes the same error path as a failed result.
					if (result.isFailure() || !verifyDeveloperPayload(purchase))
					{
						// -1005 and 8 are not reported to the user
						if (result.getResponse() != -1005
						&&  result.getResponse() != 8)
						{
							alertPurchaseError();
						}
						return;
					}
	
					Logger.log(PurchasableActivity.class.getSimpleName(),
							"Purchase " + purchase.getSku() + " successful.");
					// Reached only with a successful result whose payload equals one regenerated
					// from the same SKU.
					onPurchaseFinishedSuccess(purchase);
				}
			};
	/** Called when consumption is complete. */
	protected IabHelper.OnConsumeFinishedListener consumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener()
			{
				public void onConsumeFinished(Purchase purchase, IabResult result)
				{
					Logger.log(PurchasableActivity.class.getSimpleName(),
							"Consumption finished. Purchase: " + purchase + ", result: " + result);
	
					// if we were disposed of in the meantime, quit.
					if (iabHelper == null) return;
	
					// response 8 is treated as consumed as well
					boolean consumed = result.isSuccess() || result.getResponse() == 8;
					// When consumed is true but the result is not a success (response 8), the
					// check below still keeps the error alert hidden.
					if (result.isSuccess())
					{
						Logger.log(PurchasableActivity.class.getSimpleName(), "Consumption successful.");
					}
					else
					{
						if (result.getResponse() != -1005
						&&  result.getResponse() != 8)
						{
							alertPurchaseError();
						}
					}
	
					// Both conditions are needed. A consumed purchase without the payload override
					// ends the flow without calling the subclass.
					if (consumed && purchase.isDevPayloadOverride())
					{
						onConsumeFinishedSuccess(purchase);
					}
	
					Logger.log(PurchasableActivity.class.getSimpleName(), "End consumption flow.");
				}
			};
	// ***************
	// *** METHODS ***
	// ***************
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		Logger.log(this, "onCreate");
        super.onCreate(savedInstanceState);
	}

	/**
	 * Shows No Network Dialog Fragment.
	 */
    protected void displayNoNetworkDialog()
    {
		if (isFinishing()) return;

        // One fragment instance is kept and reused across calls. Nothing is shown once the
        // activity is finishing.
        if (noNetworkDialog == null)
			noNetworkDialog = new NoNetworkDialogFragment();
        noNetworkDialog.show(getSupportFragmentManager(), "NoNetworkDialogFragment");
    }
	/**
	 * Shows Progress Dialog Fragment.
	 */
	protected void displayProgressDialog()
	{
		if (isFinishing()) return;

		Logger.log(this, "showProgressDialog");
		if (progressDialog == null)
			progressDialog = new ProgressDialogFragment();

		// This guard keeps the same fragment from being added twice while the dialog is already
		// up.
		if (!progressDialog.isAdded())
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			// show() commits normally and throws IllegalStateException once the activity state is
			// saved. The fallback adds the fragment with commitAllowingStateLoss so the dialog
			// still appears, though it may not survive a restore.
			try {
				progressDialog.show(fragmentManager, "ProgressDialogFragment");
			} catch (IllegalStateException e) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(progressDialog, "ProgressDialogFragment");
				transaction.commitAllowingStateLoss();
			}
		}
	}
	/**
	 * Hides (dismisses) the progress dialog if it is shown.
	 */
	protected void hideProgressDialog()
	{
		Logger.log(this, "hideProgressDialog");
		// dismissAllowingStateLoss lets this run after the state is saved. Nothing happens if the
		// dialog was never created.
		if (progressDialog != null)
			progressDialog.dismissAllowingStateLoss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onStart() {
		Logger.log(this, "onStart");
        super.onStart();

		// The helper is created and set up once per activity instance. Later onStart calls only
		// rebind it to this activity. Setup finishes asynchronously: onIabSetupFinishedSuccess
		// runs only on success, and a failure is only logged.
		if (iabHelper == null) {
			iabHelper = new IabHelper(this, App.context.getString(R.string.app_license_key));
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Logger.log(this, "Problem setting up In-app Billing: " + result);
					} else {
						onIabSetupFinishedSuccess();
					}
				}
			});
		} else {
			iabHelper.setContext(this);
		}
    }

	/**
	 * Call back when the billing setup has been completed and the {@link IabHelper}
	 * is setup and ready to sell items. 
	 * This method should be called when the {@link IabResult} is NOT a failure, i.e. when
	 * the Purchase is ready to be carried out.
	 */
	protected abstract void onIabSetupFinishedSuccess();
	/** {@inheritDoc} */
    @Override
    protected void onStop() {
		Logger.log(this, "onStop");
        super.onStop();
    }
	/** {@inheritDoc} */
	public void onDestroy()
	{
		Logger.log(this, "onDestroy");
		super.onDestroy();
	}
	/** {@inheritDoc} */
	protected void onResume()
	{
		Logger.log(this, "onResume");
		super.onResume();
	}
	/** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		Logger.log(this, "onWindowFocusChanged: " + focused);
		super.onWindowFocusChanged(focused);
	}
	/**
	 * Launches a purchase asynchronous flow.
	 * @param productId 	the product id of the item we are purchasing.
	 */
	protected void purchase(String productId)
	{
        // The connection state is refreshed right before it is read, so the check uses the current
        // network state.
        NetworkConnectionManager.updateConnectionState(App.context);
        if (!NetworkConnectionManager.getInstance().isConnected()) {
            displayNoNetworkDialog();
            return;
        }

		String developerPayload;
		// If no payload can be generated, the purchase is not launched. The error is only logged
		// and no alert is shown.
		try {
			developerPayload = iabHelper.generateDeveloperPayload(productId);
		} catch (Exception e) {
			Logger.log(this, "error generating developer payload: " + e);
			return;
		}
		// Both caught exceptions lead to the same generic alert. Other exceptions propagate to the
		// caller.
		try
		{
			iabHelper.launchPurchaseFlow(
					this,
					productId,
					RC_IAP_REQUEST,
					purchaseFinishedListener,
					developerPayload);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			Logger.log(this, e.toString());
			alertPurchaseError();
		}
		catch (IllegalStateException e)
		{
			Logger.log(this, e.toString());
			alertPurchaseError();
		}
	}
	/**
	 * Verifies the developer payload of a listener
	 * @param p  the {@link Purchase} to verify
	 * @return  true if the payload is valid, false otherwise
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		// A purchase is valid only when its stored payload equals the one regenerated from its
		// SKU. Any exception while regenerating counts as invalid.
		String payload = p.getDeveloperPayload();
		String productId = p.getSku();

		try {
			return iabHelper.generateDeveloperPayload(productId).equals(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/** Called when there is an error processing the Purchase. */
	void alertPurchaseError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Something went wrong");
		builder.setNeutralButton("OK", null);
		Logger.log(this, "Showing alert dialog: Something went wrong");
		builder.create().show();
	}
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.log(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Only RC_IAP_REQUEST results go to the helper. Other request codes, and results the
		// helper does not handle, reach the superclass.
		if (requestCode == RC_IAP_REQUEST)
		{
			// With no helper, the result is dropped without reaching the superclass.
			if (iabHelper == null) return;

			// Pass on the activity result to the helper for handling
			if (iabHelper.handleActivityResult(requestCode, resultCode, data))
			{
				// handled by the helper
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Callback that notifies that the {@link Purchase} was successful.
	 * 
	 * @param purchase  the {@link Purchase} that was finished
	 * @see   #consumeFinishedListener
	 */
	protected abstract void onPurchaseFinishedSuccess(Purchase purchase);
	/**
	 * Callback when the consumption was successful and the given {@link Purchase}
	 * has its developer payload overridden.
	 * 
	 * @param purchase  the {@link Purchase}.
	 */
	protected abstract void onConsumeFinishedSuccess(Purchase purchase);
}
