/*
 * Builds and posts the app's three notifications: an ongoing one for the app being translated, one
 * for redeemed invitations and one for low or exhausted character credit. A single instance,
 * created on the first getInstance call, owns the system NotificationManager and one reused
 * builder for the ongoing notification. It registers on the UI bus so that character bank and
 * invitation events reach it. displayTranslationNotification rebuilds the ongoing notification and
 * sets isDisplayed and isPaused, which later character bank events read to update only the credit
 * line and to decide whether to raise a credit alert. The pause and resume buttons send broadcasts
 * that NotificationBroadcastReceiver handles by redrawing the notification.
 */
package org.telroro.apptranslator.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.CharacterBankEvent;
import org.telroro.apptranslator.common.events.RedeemedInvitationEvent;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.settings.MainActivity;
import org.telroro.apptranslator.settings.account.remote.RemoteUserManager;
import org.telroro.apptranslator.settings.app.AppActivity;
import org.telroro.apptranslator.settings.apps.SimpleAppInfo;
import org.telroro.apptranslator.settings.credit.CreditActivity;

public class CustomNotificationManager {

    /**
     * Each kind of notification has its own fixed id, so the three can show together and a new
     * post of one kind replaces the earlier one with the same id.
     */
    private int translationNotificationId = 1;
    private int invitationNotificationId = 2;
    private int creditNotificationId = 3;

    /**
     * Set when the ongoing notification is posted and cleared when it is cancelled; character bank
     * events are ignored while it is false.
     */
    private boolean isDisplayed = false;
    /**
     * Mirrors the shown package's disabled state, so a credit update goes to the content text when
     * paused and to the sub text when active, matching where displayTranslationNotification put
     * it.
     */
    private boolean isPaused = false;
    /**
     * Stops the shopping button from being added twice to the reused builder between full
     * rebuilds.
     */
    private boolean hasShoppingAction = false;

    private NotificationManager notificationManager;
    /**
     * Reused across calls, so every value set by one display call carries into the next unless it
     * is overwritten or cleared.
     */
    private NotificationCompat.Builder translationNotificationBuilder;


    /**
     * Forces the instance to exist, which also registers it on the UI bus, so events posted before
     * any notification is shown are still received.
     */
    public static void instantiate() {
        getInstance();
    }

    /**
     * The JVM initialises the nested holder class only on the first getInstance call and runs that
     * initialisation once, which gives a single lazily created instance without explicit locking.
     */
    private static class InstanceHolder {
        private static final CustomNotificationManager instance = new CustomNotificationManager();
    }
    public static CustomNotificationManager getInstance() {
        return InstanceHolder.instance;
    }

    private CustomNotificationManager() {

        notificationManager = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel on API 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, this channel's low importance, with lights and vibration off,
            // governs how every notification here alerts, in place of the priority and defaults
            // set on the builders.
            NotificationChannel channel = new NotificationChannel("apptranslator_notifications", App.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        translationNotificationBuilder = new NotificationCompat.Builder(App.context, "apptranslator_notifications");

        // Registering is what delivers events to the Subscribe methods below; it happens once
        // because the constructor runs once.
        UIBus.getInstance().register(this);
    }

    public void cancelTranslationNotification() {
        isDisplayed = false;
        notificationManager.cancel(translationNotificationId);
    }

    /**
     * Sets the flag before adding so that later calls skip it; the button opens the credit screen
     * on top of its declared parent activities, so Back returns through them.
     */
    private void addShoppingAction() {

        hasShoppingAction = true;

        Intent openIntent = new Intent(App.context, CreditActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.context);
        stackBuilder.addParentStack(CreditActivity.class);
        stackBuilder.addNextIntent(openIntent);
        PendingIntent shoppingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        translationNotificationBuilder.addAction(R.drawable.pjf_notification_button_shopping, App.context.getString(R.string.notification_action_credit), shoppingIntent);
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB bitmap, because the large icon
     * takes a bitmap while the app icon comes as a drawable; a null drawable yields null, and the
     * caller then falls back to the launcher icon.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {

        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds the whole ongoing notification for packageName and posts it under the translation
     * id; a configuration must exist for the package, because its languages and enabled flag are
     * read directly.
     */
    public void displayTranslationNotification(String packageName) {
        Logger.log(this, "displayTranslationNotification for " + packageName);

        isDisplayed = true;
        // Reset because all actions on the builder are cleared below, including any shopping
        // button.
        hasShoppingAction = false;

        // Azure mode needs both the purchase and the preference; in that mode the shopping button
        // is skipped.
        boolean usingAzure = SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased() && SharedPreferencesManager.getInstance().useAzureTranslationAPI();

        PackageConfiguration packageConfiguration = PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);
        String fromLanguage = LanguagesManager.getInstance().getLanguageName(packageConfiguration.fromLanguage);
        String toLanguage = LanguagesManager.getInstance().getLanguageName(packageConfiguration.toLanguage);
        SimpleAppInfo simpleAppInfo = new SimpleAppInfo(App.context.getPackageManager(), packageName);

        String detailText = String.format(App.context.getString(R.string.notification_translating_detail), fromLanguage, toLanguage);

        int characterBank = SharedPreferencesManager.getInstance().getCharacterBank();
        String creditText;
        // Chooses the credit line in priority order: not logged in, then Azure, then a positive
        // bank as a plural string, so that 1 gives the singular form, and otherwise the no-credit
        // text.
        if (SharedPreferencesManager.getInstance().getUserEmail() == null) {
            creditText = App.context.getResources().getString(R.string.notification_translating_not_logged_in);
        } else if (usingAzure) {
            creditText = App.context.getResources().getString(R.string.notification_translating_using_azure);
        } else if (characterBank > 0) {
            creditText = App.context.getResources().getQuantityString(R.plurals.notification_translating_credit, characterBank, characterBank);
        } else {
            creditText = App.context.getResources().getString(R.string.notification_translating_no_credit);
        }

        Bitmap icon = getBitmapFromDrawable(simpleAppInfo.getIcon());
        if (icon != null) {
            translationNotificationBuilder.setLargeIcon(icon);
        } else {
            translationNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), R.mipmap.ic_launcher));
        }

        // Clears any sub text left by an earlier active display, since the paused branch sets
        // none.
        translationNotificationBuilder
                .setSubText(null)
                .setShowWhen(false)
                .setOngoing(true);

        // Clear the actions added by a previous call, the builder is reused
        try {
            Field field = translationNotificationBuilder.getClass().getDeclaredField("mActions");
            field.setAccessible(true);
            field.set(translationNotificationBuilder, new ArrayList<Notification.Action>());
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }

        // A disabled configuration shows the paused layout with a resume button; an enabled one
        // shows the languages, the credit as sub text and a pause button.
        isPaused = !packageConfiguration.isEnabled;

        if (isPaused) {
            translationNotificationBuilder
                    .setContentTitle(String.format(App.context.getString(R.string.notification_translating_paused_title), simpleAppInfo.getLabel()))
                    .setContentText(creditText)
                    .setSmallIcon(R.drawable.pjf_notification_icon_pause);

            Intent resumeIntent = new Intent(NotificationBroadcastReceiver.ACTION_RESUME);
            // The receiver reads this extra to know which configuration to toggle.
            resumeIntent.putExtra("package_name", packageName);
            PendingIntent resumePendingIntent = PendingIntent.getBroadcast(App.context, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            translationNotificationBuilder
                    .addAction(R.drawable.pjf_notification_button_play, App.context.getString(R.string.notification_action_resume), resumePendingIntent);

        } else {
            translationNotificationBuilder
                    .setContentTitle(String.format(App.context.getString(R.string.notification_translating_title), simpleAppInfo.getLabel()))
                    .setContentText(detailText)
                    .setSubText(creditText)
                    .setSmallIcon(R.drawable.pjf_notification_icon);

            Intent pauseIntent = new Intent(NotificationBroadcastReceiver.ACTION_PAUSE);
            pauseIntent.putExtra("package_name", packageName);
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(App.context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            translationNotificationBuilder
                    .addAction(R.drawable.pjf_notification_button_pause, App.context.getString(R.string.notification_action_pause), pausePendingIntent);
        }

        // For example, with a medium threshold of 500 and 300 characters left outside Azure mode,
        // the shopping button is added after the pause or resume button.
        if (!usingAzure && characterBank < App.context.getResources().getInteger(R.integer.credit_amount_medium) && !hasShoppingAction) {
            addShoppingAction();
        }

        // Tapping the notification opens the settings screen for this package, with its parent
        // stack, so Back leads up through the app.
        Intent openIntent = new Intent(App.context, AppActivity.class);
        openIntent.putExtra("package_name", packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.context);
        stackBuilder.addParentStack(AppActivity.class);
        stackBuilder.addNextIntent(openIntent);
        PendingIntent openPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        translationNotificationBuilder.setContentIntent(openPendingIntent);

        notificationManager.notify(translationNotificationId, translationNotificationBuilder.build());
    }

    /**
     * Posts one auto-cancelling notification for the given invitations, then stores them as shown
     * and marks each one viewed on the server; the event handler calls it only with a non-empty
     * set.
     */
    public void displayInvitationNotification(Set<String> invitations) {

        synchronized (this) {
            Logger.log(this, "displayInvitationNotification, nb:" + invitations.size());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.context, "apptranslator_notifications");

            builder
                    .setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.pjf_notification_icon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentTitle(App.context.getString(R.string.notification_invitation_redeemed_title));

            int nb = invitations.size();

            // One invitation gets the single text; any other count is formatted into the multiple
            // text.
            if (nb == 1) {
                String detail = App.context.getString(R.string.notification_invitation_redeemed_single_detail);
                builder.setContentText(detail);
            } else {
                String detail = String.format(App.context.getString(R.string.notification_invitation_redeemed_multiple_detail), nb);
                builder.setContentText(detail);
            }

            // The reward total is the count times the per-invitation reward, so 3 invitations at a
            // reward of 1000 give 3000.
            String amount = String.format(App.context.getString(R.string.notification_invitation_redeemed_amount), nb * App.context.getResources().getInteger(R.integer.credit_invitation_reward));

            builder.setSubText(amount);

            Intent intent = new Intent(App.context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(App.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            notificationManager.notify(invitationNotificationId, builder.build());

            // Stored after posting, so later events filter these invitations out and they are not
            // announced twice.
            SharedPreferencesManager.getInstance().addRedeemedInvitations(invitations);

            for (String invitation : invitations) {
                RemoteUserManager.getInstance().setInvitationViewed(invitation);
            }
        }
    }

    /**
     * Locks on the same instance as displayInvitationNotification; the title depends on whether
     * the bank is empty or only low, and tapping opens the credit screen.
     */
    public synchronized void displayCreditNotification() {

        Logger.log(this, "displayCreditNotification");

        int characterBank = SharedPreferencesManager.getInstance().getCharacterBank();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.context, "apptranslator_notifications");

        builder
                .setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.pjf_notification_icon_alert)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentText(App.context.getString(R.string.notification_credit_refill))
                .setAutoCancel(true);

        if (characterBank == 0) {
            builder.setContentTitle(App.context.getString(R.string.notification_no_credit_title));
        } else {
            builder.setContentTitle(App.context.getString(R.string.notification_low_credit_title));
        }

        Intent openIntent = new Intent(App.context, CreditActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.context);
        stackBuilder.addParentStack(CreditActivity.class);
        stackBuilder.addNextIntent(openIntent);
        PendingIntent openPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(openPendingIntent);

        notificationManager.notify(creditNotificationId, builder.build());
    }

    //region UIBUS

    @Subscribe
    public void onCharacterBankEvent(CharacterBankEvent event) {
        // Refreshes only while the ongoing notification is up; otherwise the event is dropped and
        // the stored last value is left unchanged.
        if (isDisplayed) {
            int characterBank = SharedPreferencesManager.getInstance().getCharacterBank();

            boolean usingAzure = SharedPreferencesManager.getInstance().getIAPCharacters2mPurchased() && SharedPreferencesManager.getInstance().useAzureTranslationAPI();

            String creditText;
            if (SharedPreferencesManager.getInstance().getUserEmail() == null) {
                creditText = App.context.getResources().getString(R.string.notification_translating_not_logged_in);
            } else if (usingAzure) {
                creditText = App.context.getResources().getString(R.string.notification_translating_using_azure);
            } else if (characterBank > 0) {
                creditText = App.context.getResources().getQuantityString(R.plurals.notification_translating_credit, characterBank, characterBank);
            } else {
                creditText = App.context.getResources().getString(R.string.notification_translating_no_credit);
            }
            // Updates just the credit line in the reused builder and keeps the title, icons and
            // actions from the last full display.
            if (isPaused) {
                translationNotificationBuilder.setContentText(creditText);
            } else {
                translationNotificationBuilder.setSubText(creditText);
            }
            if (characterBank < App.context.getResources().getInteger(R.integer.credit_amount_medium) && !hasShoppingAction) {
                addShoppingAction();
            }
            notificationManager.notify(translationNotificationId, translationNotificationBuilder.build());

            // Holds the bank value seen at the previous event, so alerts fire only when a
            // threshold is crossed and not on every event.
            int lastCreditNotification = SharedPreferencesManager.getInstance().getLastCreditNotification();

            int lowCreditAmount = App.context.getResources().getInteger(R.integer.credit_amount_low);

            // With a low threshold of 100: a previous 120 and now 90 raises the low-credit alert;
            // a next value of 50 raises nothing, since 90 was already below; 0 after 50 raises the
            // no-credit alert; a further 0 raises nothing.
            if (lastCreditNotification >= lowCreditAmount && characterBank < lowCreditAmount && characterBank > 0) {
                displayCreditNotification();
            } else if (lastCreditNotification > 0 && characterBank == 0) {
                displayCreditNotification();
            }

            // Stored after the checks so that the comparisons above use the previous value.
            SharedPreferencesManager.getInstance().setLastCreditNotification(characterBank);
        }
    }

    @Subscribe
    public void onRedeemedInvitationEvent(RedeemedInvitationEvent event) {
        // Invitations already in the stored set are removed from the event's own set in place and
        // still marked viewed remotely; only the rest are announced.
        Set<String> alreadyDisplayed = SharedPreferencesManager.getInstance().getRedeemedInvitations();
        Set<String> newInvitations = event.redeemedInvitations;

        for (Iterator<String> iterator = newInvitations.iterator(); iterator.hasNext(); ) {
            String invitation = iterator.next();
            if (alreadyDisplayed.contains(invitation)) {
                iterator.remove();
                RemoteUserManager.getInstance().setInvitationViewed(invitation);
            }
        }

        // Skips the notification when every invitation had already been shown.
        if (!newInvitations.isEmpty()) {
            displayInvitationNotification(newInvitations);
        }
    }
    //endregion

}
