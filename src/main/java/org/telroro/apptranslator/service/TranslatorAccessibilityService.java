package org.telroro.apptranslator.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.squareup.otto.Subscribe;

import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.NewLocalTranslationEvent;
import org.telroro.apptranslator.common.events.PackageConfigurationChangeEvent;
import org.telroro.apptranslator.common.events.PackageConfigurationRemoveEvent;
import org.telroro.apptranslator.common.events.ServiceStartEvent;
import org.telroro.apptranslator.common.events.ServiceStopEvent;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.NetworkConnectionManager;
import org.telroro.apptranslator.common.helpers.PackageConfiguration;
import org.telroro.apptranslator.common.helpers.PackageConfigurationManager;
import org.telroro.apptranslator.service.notification.CustomNotificationManager;
import org.telroro.apptranslator.service.notification.NotificationBroadcastReceiver;
import org.telroro.apptranslator.service.views.OverlayView;
import org.telroro.apptranslator.settings.wizard.WizardActivity;

/**
 * Reads the text nodes of the app in front and, when it is an app chosen for translation, hands
 * them to the overlay that draws their translations. Also shows the translation notification
 * while a chosen app is in front.
 */
public class TranslatorAccessibilityService extends AccessibilityService {

    private OverlayView overlayView;
    private NotificationBroadcastReceiver notificationBroadcastReceiver = new NotificationBroadcastReceiver();
    /**
     * Keeps the network state that the widgets read (NetworkConnectionManager) up to date.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkConnectionManager.updateConnectionState(context);
        }
    };
    /**
     * Package of the last event, other than this app's own; null after a clear forced by a
     * configuration change, so the next event counts as a window change.
     */
    private String currentPackageName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(this, "onCreate");
        GoogleTokenManager.getInstance().onServiceCreate(this);
        registerReceiver(notificationBroadcastReceiver, NotificationBroadcastReceiver.intentFilter);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A full screen window that lets touches through, in screen coordinates like the nodes'
        // bounds. Without the overlay permission the window cannot be added.
        overlayView = new OverlayView(this);
        if (!WizardActivity.needToAllowOverlay()) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlayView, params);
        }
        UIBus.getInstance().register(overlayView);
        UIBus.getInstance().register(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Logger.log(this, "onServiceConnected");
        onServiceStart();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(this, "onStartCommand");
        onServiceStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log(this, "onUnbind");
        onServiceStop();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.log(this, "onDestroy");
        onServiceStop();
        UIBus.getInstance().unregister(this);
        UIBus.getInstance().unregister(overlayView);
        unregisterReceiver(notificationBroadcastReceiver);
        unregisterReceiver(connectivityReceiver);
        if (overlayView.getParent() != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayView);
        }
        super.onDestroy();
    }

    private void onServiceStart() {
        GoogleTokenManager.getInstance().onServiceStart();
        UIBus.getInstance().post(TranslatorAccessibilityService.class.getSimpleName(), new ServiceStartEvent());
    }

    /**
     * No more events come in, so nothing is left shown for the app that was in front.
     */
    private void onServiceStop() {
        UIBus.getInstance().post(TranslatorAccessibilityService.class.getSimpleName(), new ServiceStopEvent());
        GoogleTokenManager.getInstance().onServiceStop();
        CustomNotificationManager.getInstance().cancelTranslationNotification();
        overlayView.clear();
        currentPackageName = null;
    }

    @Override
    public void onInterrupt() {
        Logger.log(this, "onInterrupt");
    }

    /**
     * Events of this app itself (its settings screens, its overlay) change nothing.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null || getPackageName().equals(event.getPackageName().toString())) {
            return;
        }
        String packageName = event.getPackageName().toString();
        PackageConfiguration packageConfiguration = PackageConfigurationManager.getInstance().getPackageConfiguration(packageName);

        // A new window: the nodes of the previous one are dropped.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || !packageName.equals(currentPackageName)) {
            Logger.log(this, "window change to " + packageName);
            currentPackageName = packageName;
            overlayView.clear();
            overlayView.setPackageName(packageName);
            if (packageConfiguration != null) {
                CustomNotificationManager.getInstance().displayTranslationNotification(packageName);
            } else {
                CustomNotificationManager.getInstance().cancelTranslationNotification();
            }
        }

        if (packageConfiguration == null) {
            return;
        }
        // Paused, or no overlay window to draw in: nothing is translated.
        if (!packageConfiguration.isEnabled || overlayView.getParent() == null) {
            overlayView.clear();
            return;
        }
        // Only the chosen app's own window is read, not a window over it (e.g. the notification
        // shade).
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null && packageName.equals(String.valueOf(root.getPackageName()))) {
            addNodes(root);
            // A drawing pass now shows the new widgets' progress (or error) until their
            // translations come back; OverlayView starts passes only on this event.
            UIBus.getInstance().post(TranslatorAccessibilityService.class.getSimpleName(), new NewLocalTranslationEvent());
        }
    }

    /**
     * Hands each visible node holding text to the overlay, which keeps it and recycles it later;
     * the other nodes are recycled here.
     */
    private void addNodes(AccessibilityNodeInfo node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                addNodes(child);
            }
        }
        if (node.isVisibleToUser() && !TextUtils.isEmpty(node.getText())) {
            overlayView.addNode(node);
        } else {
            node.recycle();
        }
    }

    //region UIBUS

    @Subscribe
    public void onPackageConfigurationChangeEvent(PackageConfigurationChangeEvent event) {
        Logger.log(this, "Subscribe to " + event);
        onPackageConfigurationEvent(event.packageName);
    }

    @Subscribe
    public void onPackageConfigurationRemoveEvent(PackageConfigurationRemoveEvent event) {
        Logger.log(this, "Subscribe to " + event);
        onPackageConfigurationEvent(event.packageName);
    }

    /**
     * The overlay holds the translations of the current app only. They are dropped, and the next
     * event of that app starts afresh with its new configuration.
     */
    private void onPackageConfigurationEvent(String packageName) {
        if (packageName != null && packageName.equals(currentPackageName)) {
            overlayView.clear();
            currentPackageName = null;
        }
    }
    //endregion
}
