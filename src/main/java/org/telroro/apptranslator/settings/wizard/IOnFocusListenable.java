/*
 * Callback contract for a wizard page that reacts to window-focus changes.
 */
package org.telroro.apptranslator.settings.wizard;

public interface IOnFocusListenable {
    void onWindowFocusChanged(boolean hasFocus);
    void onForceWindowFocusChanged();
}
