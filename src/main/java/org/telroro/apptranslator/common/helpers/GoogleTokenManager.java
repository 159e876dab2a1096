/*
 * Manages Google sign-in for the app and keeps a Google ID token with its expiry for later
 * requests. Two API clients are used. The activity client is built in onActivityCreate and managed
 * by the activity; it serves interactive and silent sign-in, sign-out and invitation lookup. The
 * service client is built in onServiceCreate for the stored account email, connected in
 * onServiceStart, and signs in silently from onConnected. Both paths end in handleSignInResult,
 * which stores the token, gets its expiry through parseIdToken and saves the profile to
 * SharedPreferencesManager, while getIdToken starts a renewal through the service client once that
 * expiry has passed.
 */
package org.telroro.apptranslator.common.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.helpers.oauth2.Payload;
import org.telroro.apptranslator.settings.MainActivity;

/**
 * The one shared instance, reached through getInstance, is the connection callback for the service
 * client, the failure listener for both clients, and the click listener for the sign-in, login and
 * email views.
 */
public class GoogleTokenManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Request code passed to startActivityForResult in signIn; onActivityResult ignores results
	 * that carry any other code.
	 */
	private static final int RC_SIGN_IN = 9001;

	private ProgressDialog progressDialog;
	/**
	 * The activity client is replaced on each onActivityCreate; the service client is built once
	 * for an account and is set back to null after a successful service sign-out.
	 */
	private GoogleApiClient googleActivityApiClient, googleServiceApiClient;
	private String idToken = null;
	/**
	 * Expiry on the SystemClock.elapsedRealtime scale, in milliseconds; it stays 0 until a token
	 * is parsed, so the first getIdToken call triggers a renewal.
	 */
	private long tokenExpiryTimeMs = 0;

	public static GoogleTokenManager getInstance () {
		return InstanceHolder.instance;
	}
	
	/**
	 * Needs a stored user email; without one no service client is built and token renewals do
	 * nothing. An existing client is kept rather than rebuilt. The client is only built here, and
	 * connecting happens in onServiceStart.
	 */
	public void onServiceCreate (Context context) {

		Logger.log(this, "onServiceCreate");

		String account = SharedPreferencesManager.getInstance().getUserEmail();

		// id token for the service account

		if (account != null && googleServiceApiClient == null) {

			// Ties sign-in to the stored account name and requests an ID token for the web client
			// id held in the string resources.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestIdToken(App.context.getString(R.string.service_web_client_id))
					.setAccountName(account)
					.build();

			googleServiceApiClient = new GoogleApiClient.Builder(context)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
	}
	
	/**
	 * Must run before onActivityStart, signIn or signOut, because they all use the client built
	 * here. enableAutoManage ties connect and disconnect to the activity's lifecycle and sends
	 * connection failures to onConnectionFailed.
	 */
	public void onActivityCreate (final FragmentActivity activity) {

		Logger.log(this, "onActivityCreate");

		// user id & email/id token for the activity

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(App.context.getString(R.string.service_web_client_id))
				.build();

		googleActivityApiClient = new GoogleApiClient.Builder(activity)
				.enableAutoManage(activity, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.addApi(AppInvite.API)
				.build();

		// The invitation lookup uses this same client, which is why the AppInvite API is added
		// next to sign-in.
		checkForInvitation(activity);
	}

	public void onServiceStart () {
		
		Logger.log(this, "onServiceStart");

		// When the client is already connected, onConnected is called directly so the silent
		// sign-in still runs; otherwise it arrives as a callback once the connection is made.
		if (googleServiceApiClient != null) {
			googleServiceApiClient.connect();
			if (googleServiceApiClient.isConnected())
				onConnected(null);
		}
	}

	public void onServiceStop () {
		
		Logger.log(this, "onServiceStop");

		if (googleServiceApiClient != null)
			googleServiceApiClient.disconnect();
	}


	public void onActivityStart (final FragmentActivity activity) {
		
		Logger.log(this, "onActivityStart");
		
		// Silent sign-in either finishes at once from cached credentials or later through the
		// callback, and both branches hand the result to handleSignInResult.
		OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleActivityApiClient);

		if (opr.isDone()) {
			
			Logger.log(this, "Got cached sign-in");
			
			// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
			// and the GoogleSignInResult will be available instantly.
			GoogleSignInResult result = opr.get();
			handleSignInResult(result);

		} else {

			opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
					// Hides the loading dialog if one is showing; the dialog instance is kept for
					// reuse.
					hideProgressDialog();
					handleSignInResult(googleSignInResult);
				}
			});
		}
	}
	

	/**
	 * Only results for RC_SIGN_IN, the request started by signIn, are handled, and the intent is
	 * turned into a sign-in result whatever the resultCode is.
	 */
	public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
		
		Logger.log(this, "onActivityResult");
		
		if (requestCode == RC_SIGN_IN) {

			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result);
		}
	}
	
	/**
	 * Shared by the activity, service and interactive sign-in paths. A null or failed result, or
	 * one without an account, leaves the token, its expiry and the stored profile unchanged.
	 */
	private void handleSignInResult(GoogleSignInResult result) {
		
		if (result != null)
			Logger.log(this, "handleSignInResult:" + result.isSuccess() + " " + result.getStatus());
		else
			Logger.log(this, "handleSignInResult: null result");
		
		if (result != null && result.isSuccess()) {

			GoogleSignInAccount acct = result.getSignInAccount();
			
			if (acct == null) return;
			
			String email = acct.getEmail();
			String subject = acct.getId();
			String name = acct.getDisplayName();
			// A missing photo URL is stored as an empty string rather than null.
			String photo = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";

            idToken = acct.getIdToken();

			Logger.log(this, "email: " + email);

            // Has to follow the idToken assignment, since the expiry is read from this token's
            // payload; if parsing fails the previous expiry stays.
            parseIdToken ();

			SharedPreferencesManager.getInstance().setUserSubject(subject);
			SharedPreferencesManager.getInstance().setUserEmail(email);
			SharedPreferencesManager.getInstance().setUserName(name);
			SharedPreferencesManager.getInstance().setUserPhotoUrl(photo);
		}
	}

	public void signIn (FragmentActivity activity) {

		Logger.log(this, "signIn from " + activity);

		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleActivityApiClient);
		activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}


	/**
	 * Reached only from the confirmation dialog. The activity and service clients are signed out
	 * independently and only when connected, so a client that is not connected keeps its state.
	 */
	private void signOut (final FragmentActivity activity) {
		
		Logger.log(this, "signOut");

		if (googleActivityApiClient != null && googleActivityApiClient.isConnected())
			Auth.GoogleSignInApi.signOut(googleActivityApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(@NonNull Status status) {
					// The activity must be a MainActivity for the cast to succeed; after the token
					// and stored user are cleared, its list and account managers are asked to
					// refresh.
					if (status.isSuccess()) {
						idToken = null;
						tokenExpiryTimeMs = 0;
						SharedPreferencesManager.getInstance().removeUser();
						((MainActivity)activity).checkListManager.onRefreshRequested();
						((MainActivity)activity).accountManager.onRefreshRequested();
						Logger.log(this, "signed out from activity");
					} else
						Logger.log(this, "error signing out from activity:" + status.getStatusMessage());
				}
			});
		
		if (googleServiceApiClient != null && googleServiceApiClient.isConnected())
			Auth.GoogleSignInApi.signOut(googleServiceApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(@NonNull Status status) {
					if (status.isSuccess()) {
						// The client is dropped after disconnecting, so the next renewIdToken
						// rebuilds it through onServiceCreate.
						if (googleServiceApiClient != null)
							googleServiceApiClient.disconnect();
						googleServiceApiClient = null;
						Logger.log(this, "signed out from service");
					} else
						Logger.log(this, "error signing out from service:" + status.getStatusMessage());
				}
			});
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Logger.log(this, "onConnectionFailed:" + connectionResult);
	}


	/**
	 * Runs on each onActivityCreate until an invitation is marked claimed. A found invitation id
	 * is stored even when the deep link is missing or fails to parse; parse errors are only
	 * logged.
	 */
	private void checkForInvitation (final FragmentActivity activity) {

		Logger.log(this, "checkForInvitation");

		if (SharedPreferencesManager.getInstance().getInvitationClaimed()) return; // don't check for a new invitation, if we've already claimed one

		AppInvite.AppInviteApi.getInvitation(googleActivityApiClient, activity, false).setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
			@Override
			public void onResult(@NonNull AppInviteInvitationResult result) {
				
				Logger.log(this, "checkForInvitation status:" + result.getStatus().toString());
				
				if (result.getStatus().isSuccess()) {
					
					Intent intent = result.getInvitationIntent();
					String id = AppInviteReferral.getInvitationId(intent);
					if (id != null) {

						Logger.log(this, "checkForInvitation invitation id found:" + id);

						String deepLink = AppInviteReferral.getDeepLink(intent);
						if (deepLink != null) {

							Logger.log(this, "checkForInvitation deeplink found:" + deepLink);

							try {
								parseInvitationDeepLink(deepLink);
							} catch (Exception e) {
								Logger.log(this, "checkForInvitation deeplink failed parsing");
							}
						} else
							Logger.log(this, "checkForInvitation deeplink missing");

						SharedPreferencesManager.getInstance().setInvitationId(id);
					}
				}
			}
		});
	}
	
	/**
	 * Splits the URL query on '&' and each pair at its first '=', URL-decoding key and value as
	 * UTF-8; for example "name=A%20B&photo=x" gives name "A B" and photo "x". A later duplicate
	 * key overwrites the value but keeps the first position. A URL without a query, or a pair
	 * without '=', throws, and checkForInvitation catches that.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}
	
	/**
	 * Only the name and photo parameters are read, and each is stored only when present, so a
	 * missing one leaves any earlier stored value in place. A malformed URL throws
	 * MalformedURLException to the caller.
	 */
	private void parseInvitationDeepLink (String deepLink) throws MalformedURLException, UnsupportedEncodingException {
				
		URL url = new URL(deepLink);
		Map<String, String> q = splitQuery(url);
		
		String name = q.get("name");
		String photoUrl = q.get("photo");
		
		if (name != null) {
			Logger.log(this, "retrieved name:" + name);
			SharedPreferencesManager.getInstance().setInvitationName(name);
		}

		if (photoUrl != null) {
			Logger.log(this, "retrieved photo url:" + photoUrl);
			SharedPreferencesManager.getInstance().setInvitationPhotoUrl(photoUrl);
		}
	}


	/**
	 * The dialog is created on first use for the given activity and then reused, so later calls
	 * show the one built for that first activity.
	 */
	private void showProgressDialog (FragmentActivity activity) {

		Logger.log(this, "showProgressDialog");
		
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(App.context.getString(R.string.account_loading_google_signin));
			progressDialog.setIndeterminate(true);
		}
		progressDialog.show();
	}
	

	/**
	 * hide rather than dismiss keeps the dialog object for the next showProgressDialog.
	 */
	private void hideProgressDialog () {

		Logger.log(this, "hideProgressDialog");
		
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.hide();
	}
	

	/**
	 * Sign-out goes through a confirmation dialog, and only its positive button calls signOut.
	 */
	private void showSignOutDialog (FragmentActivity activity) {

		Logger.log(this, "showSignOutDialog");
		
		SignOutDialogFragment dialogFragment = new SignOutDialogFragment();
		dialogFragment.show(activity.getSupportFragmentManager(), "SignOutDialogFragment");
	}
	

	/**
	 * As a static nested class with no reference to the manager, it reaches the manager through
	 * getInstance; the message shows the stored user email.
	 */
	public static class SignOutDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Logger.log(this, "onCreateDialog");
			
			return new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.context.getString(R.string.account_sign_out_dialog_title))
					.setMessage(String.format(App.context.getString(R.string.account_sign_out_dialog_detail), SharedPreferencesManager.getInstance().getUserEmail()))
					.setNegativeButton(App.context.getString(android.R.string.no), null)
					.setPositiveButton(App.context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GoogleTokenManager.getInstance().signOut((FragmentActivity) getActivity());
						}
					})
					.create();
		}
	}


	@Override
	public void onClick(View v) {

		Logger.log(this, "onClick " + v);

		// The cast requires the view to live in a FragmentActivity; signOut further requires it to
		// be a MainActivity.
		FragmentActivity activity = (FragmentActivity) v.getContext(); // should be main activity
		
		// The wizard button and the login view both start interactive sign-in, and the email view
		// offers sign-out; other ids are ignored.
		switch (v.getId()) {

			case R.id.wizard_account_sign_in_button:
				signIn(activity);
				break;
			
			case R.id.email_view:
				showSignOutDialog(activity);
				break;
			
			case R.id.login_view:
				signIn(activity);
				break;
		}
	}

	/**
	 * Reached as the service client's connection callback or directly from onServiceStart, and it
	 * acts only on the service client; the null check covers a client dropped by signOut. It
	 * follows the same silent sign-in pattern as onActivityStart.
	 */
	@Override
    public void onConnected(Bundle connectionHint) {

		Logger.log(this, "onConnected " + connectionHint);
		
		if (googleServiceApiClient != null) {

			OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleServiceApiClient);

			if (opr.isDone()) {

				Logger.log(this, "Got cached sign-in");

				// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
				// and the GoogleSignInResult will be available instantly.
				GoogleSignInResult result = opr.get();
				handleSignInResult(result);

			} else {

				opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
					@Override
					public void onResult(@NonNull GoogleSignInResult result) {
						hideProgressDialog();
						handleSignInResult(result);
					}
				});
			}
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
        Logger.log(this, "onConnectionSuspended " + i);
	}


	/**
	 * Returns the field as it stands right after possibly starting a renewal, which completes
	 * later through callbacks, so the old token or null may come back. For example, with
	 * tokenExpiryTimeMs at 3,650,000 and elapsedRealtime at 3,700,000, a renewal starts and the
	 * current value is returned.
	 */
	public String getIdToken(Context context) {

        Logger.log(this, "getIdToken");

        if (SystemClock.elapsedRealtime() > tokenExpiryTimeMs) renewIdToken(context);
        return idToken;
    }


    /**
     * Builds the service client if needed, which requires a stored email, and then connects it;
     * the new token arrives through onConnected and handleSignInResult.
     */
    public void renewIdToken(Context context) {

        Logger.log(this, "renewIdToken");

        if (googleServiceApiClient == null) onServiceCreate(context);
        if (googleServiceApiClient != null) onServiceStart();
    }

    /**
     * Splits the token at its first two dots into header and payload (base64url), and takes the
     * expiry from the payload's exp; iat is only logged. Any failure, including a null token, is
     * swallowed and leaves the expiry unchanged. The same happens if either claim is missing.
     */
    private void parseIdToken () {

        Logger.log(this, "parseIdToken");

        try {
            int p0 = idToken.indexOf('.');
            // the header is decoded only to make sure it is well-formed
            Base64.decode(idToken.substring(0, p0), Base64.URL_SAFE);
            int p1 = idToken.indexOf('.', p0 + 1);
            byte[] payload = Base64.decode(idToken.substring(p0 + 1, p1), Base64.URL_SAFE);

            Logger.log(this, "payload: " + new String(payload, UTF_8));

            JsonReader payloadReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(payload)));
            Gson gson = new Gson();
            Payload payloadObject = gson.fromJson(payloadReader, Payload.class);

            if (payloadObject != null) {

                Long expirationSeconds = payloadObject.getExpirationTimeSeconds();
                Long issuedAtSeconds = payloadObject.getIssuedAtTimeSeconds();

                // Both claims must be present, even though iat is only used in the log lines.
                if (expirationSeconds != null && issuedAtSeconds != null) {

                    Logger.log(this, "token issued at: " + new Date(1000 * issuedAtSeconds));
                    Logger.log(this, "token expires at: " + new Date(1000 * expirationSeconds));
                    Logger.log(this, "token lifetime: " + (expirationSeconds - issuedAtSeconds) + "s");

                    // the lifetime the token has left, counted from now on our own clock
                    tokenExpiryTimeMs = 1000 * expirationSeconds - System.currentTimeMillis();
                    // Puts the expiry on the elapsedRealtime scale, so changing the device clock
                    // does not move it. Example: exp is 3,600 s after the current wall-clock time
                    // and elapsedRealtime is 50,000 ms, so the result is 3,600,000 + 50,000 =
                    // 3,650,000 ms.
                    tokenExpiryTimeMs += SystemClock.elapsedRealtime();
                }
            }
        } catch (Exception e) {}
    }

	/**
	 * The holder creates the single instance on the first getInstance call, and class
	 * initialization makes that thread-safe.
	 */
	private static class InstanceHolder {
		private static final GoogleTokenManager instance = new GoogleTokenManager();
	}

    /**
     * Private, so getInstance is the only way to get the manager.
     */
    private GoogleTokenManager () {}
}
