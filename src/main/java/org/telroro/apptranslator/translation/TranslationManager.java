package org.telroro.apptranslator.translation;

import com.squareup.otto.Subscribe;

import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.BackgroundBus;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.NewLocalTranslationEvent;
import org.telroro.apptranslator.common.events.NewRemoteTranslationEvent;
import org.telroro.apptranslator.translation.remote.RemoteTranslationManager;

/**
 * Entry point for translation requests. Requests go to the remote service; when a batch comes
 * back, the UI is told that new translations can be drawn.
 */
public class TranslationManager {

    private static class InstanceHolder {
        private static final TranslationManager instance = new TranslationManager();
    }

    public static TranslationManager getInstance() {
        return InstanceHolder.instance;
    }

    private TranslationManager() {
        BackgroundBus.getInstance().register(this);
    }

    public void translate(TranslationRequest request, String packageName) {
        RemoteTranslationManager.getInstance().enqueue(request, packageName);
    }

    /**
     * The translations are already set on their widgets; UIBus hands the event to the main thread.
     */
    @Subscribe
    public void onNewRemoteTranslationEvent(NewRemoteTranslationEvent event) {
        Logger.log(this, "Subscribe to " + event);
        UIBus.getInstance().post(TranslationManager.class.getSimpleName(), new NewLocalTranslationEvent());
    }
}
