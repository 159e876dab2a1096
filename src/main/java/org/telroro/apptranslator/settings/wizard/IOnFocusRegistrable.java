/*
 * Lets a wizard page register itself for focus callbacks.
 */
package org.telroro.apptranslator.settings.wizard;

public interface IOnFocusRegistrable {
    void registerFocusListenable(IOnFocusListenable listenable);
}
