/*
 * Handles the pause and resume buttons of the ongoing translation notification. It sets the named
 * package's enabled flag, saves the configuration, posts a change event on the UI bus and redraws
 * the notification, which then shows the opposite button. If no configuration is found, the
 * notification is cancelled instead.
 */
package org.telroro.apptranslator.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.PackageConfigurationChangeEvent;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built from the app's package name when the class initialises, so App.context must already be
     * set; the notification's intents use these same constants.
     */
    public static final String ACTION_PAUSE = App.context.getPackageName() + ".TRANSLATION_PAUSE";
    public static final String ACTION_RESUME = App.context.getPackageName() + ".TRANSLATION_RESUME";

    /**
     * Matches both actions, for use when this receiver is registered.
     */
    public static IntentFilter intentFilter = new IntentFilter();

    static {
        intentFilter.addAction(NotificationBroadcastReceiver.ACTION_PAUSE);
        intentFilter.addAction(NotificationBroadcastReceiver.ACTION_RESUME);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log(this, "received broadcast intent " + intent.toString());

        if (intent.getAction().equals(NotificationBroadcastReceiver.ACTION_PAUSE) || intent.getAction().equals(NotificationBroadcastReceiver.ACTION_RESUME)) {

            String packageName = intent.getStringExtra("package_name");

            Logger.log(this, "received broadcast intent " + intent.toString() + " on " + packageName);

            PackageConfiguration packageConfiguration = PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);

            if (packageConfiguration != null) {
                // Resume enables translation and pause disables it.
                packageConfiguration.isEnabled = intent.getAction().equals(NotificationBroadcastReceiver.ACTION_RESUME);
                PackageConfigurationManager.getInstance().onAppModifiedForTranslation(packageName, packageConfiguration);
                PackageConfigurationChangeEvent event = new PackageConfigurationChangeEvent();
                event.packageName = packageName;
                UIBus.getInstance().post(NotificationBroadcastReceiver.class.getSimpleName(), event);
                // Redrawn after saving so that the notification reads the new enabled flag and
                // shows the matching layout.
                CustomNotificationManager.getInstance().displayTranslationNotification(packageName);
            } else {
                CustomNotificationManager.getInstance().cancelTranslationNotification();
            }
        }
    }
}
