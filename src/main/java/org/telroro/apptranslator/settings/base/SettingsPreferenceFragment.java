package org.telroro.apptranslator.settings.base;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class SettingsPreferenceFragment extends PreferenceFragment {

    private OnSummaryPreferenceChangeListener onSummaryPreferenceChangeListener = new OnSummaryPreferenceChangeListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    /**
     * Shows the up button in the action bar when the activity is not in multi-pane mode.
     */
    public void setupActionBar() {
        // The host must be an AppCompatPreferenceActivity or this cast throws. A missing action
        // bar is tolerated.
        AppCompatPreferenceActivity currentActivity = (AppCompatPreferenceActivity) getActivity();
        ActionBar actionBar = currentActivity.getSupportActionBar();
        if (actionBar != null && !currentActivity.onIsMultiPane()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // consume the home button without further action
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A listener which updates a preference's summary to its new value.
     */
    private class OnSummaryPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            // A ListPreference shows the label of the entry that matches the value, not the raw
            // value. A value with no matching entry (index -1) clears the summary.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // The cast requires that list preferences always receive String values.
                int index = listPreference.findIndexOfValue((String) newValue);
                if (index >= 0) {
                    preference.setSummary(listPreference.getEntries()[index]);
                } else {
                    preference.setSummary(null);
                }
            } else {
                preference.setSummary(stringValue);
            }
            // Returning true accepts the change, so the new value is stored.
            return true;
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #onSummaryPreferenceChangeListener
     */
    protected void bindChangeToSummary(CharSequence findPreferenceKey) {
        // findPreference returns null for an unknown key, and the overload below then throws
        // NullPointerException.
        bindChangeToSummary(getPreferenceManager().findPreference(findPreferenceKey));
        return;
    }

    protected void bindChangeToSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(onSummaryPreferenceChangeListener);
        // Runs the listener once with the stored value, so the summary is right before any change.
        // The value is read with getString, so only string-valued preferences can be bound.
        onSummaryPreferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        return;
    }
}
