package org.telroro.apptranslator.settings.common.dialog;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;

/**
 * Explains that the accessibility setting cannot be found on this device model, and offers a web
 * search for help.
 */
public class MissingAccessibilitySettingDialogFragment extends DialogFragment {
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Logger.log(this, "onSaveInstanceState");

    super.onSaveInstanceState(outState);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Logger.log(this, "onCreateDialog");

    // The detail string takes one format argument, filled with Build.MODEL so the message names
    // the user's device.
    final String dialogDetail =
        String.format(getString(R.string.wizard_missing_accessibility_dialog_detail), Build.MODEL);

    final AlertDialog dialog =
        new AlertDialog.Builder(getActivity()).
            setTitle(R.string.wizard_missing_accessibility_dialog_title)
            .setMessage(dialogDetail)
            .setPositiveButton(R.string.wizard_missing_accessibility_dialog_help_button,
                new DialogInterface.OnClickListener() {
                  // The dialog parameter shadows the outer dialog variable, so the dismiss call
                  // below acts on the clicked dialog.
                  public void onClick(DialogInterface dialog, int whichButton) {
                    // Search for help on internet, by delegating to Search Intent.

                    // First, prepare the query.
                    final String query =
                        String.format(
                            getString(R.string.wizard_missing_accessibility_dialog_search_query),
                            Build.MODEL);

                    // Then, create Intent and pass the query.
                    Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                    search.putExtra(SearchManager.QUERY, query);
                    // ActivityNotFoundException means no installed app handles ACTION_WEB_SEARCH;
                    // only then is the browser tried.
                    try {
                      startActivity(search);
                    } catch (ActivityNotFoundException ex) {
                      // Fallback to open URL in browser.

                      // First, prepare the query, with URL encoding (space means +).
                      String encodedQuery = query;
                      try {
                        // If encoding fails, the raw query is formatted into the URL as it is.
                        encodedQuery = URLEncoder.encode(query, "UTF8");
                      } catch (UnsupportedEncodingException e) {
                        // Do nothing, keep the unencoded query.
                      }

                      // Then, create Intent and pass the URL into dedicated Uri.
                      Uri webSearchUrl = Uri.parse(
                          String.format(
                              getString(R.string.wizard_missing_accessibility_dialog_search_url),
                              encodedQuery));
                      Intent browse = new Intent(Intent.ACTION_VIEW, webSearchUrl);
                      // This catch takes any Exception, wider than the one above, so a browser
                      // failure only closes the dialog and never crashes.
                      try {
                        startActivity(browse);
                      } catch (Exception ex2) {
                        // No app was found to launch this intent.
                        // Just dismiss the accessibility dialog.
                        dialog.dismiss();
                      }
                    }
                  }
                })
            .setNegativeButton(android.R.string.cancel,
                null /* do nothing */)
            .create();

    // DialogFragment shows this dialog and recreates it after configuration changes by calling
    // onCreateDialog again.
    return dialog;
  }
}
