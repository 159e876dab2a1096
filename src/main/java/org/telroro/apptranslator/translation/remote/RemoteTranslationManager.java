/*
 * Batches text-translation requests and sends them to one of two remote HTTP translation services,
 * then publishes the translated results on the background bus. Callers add requests through
 * enqueue, which pushes them onto a size-capped stack. If no scheduler is waiting, enqueue submits
 * one that sleeps one tick, keeps sleeping with a doubling tick while no Google id token is
 * available, and then calls dequeue. dequeue takes a batch from the head of the stack under
 * stackLock and hands it to azureTranslate or translate, which block on the network call. On any
 * failure the whole batch is re-enqueued and the tick doubles; a successful HTTP status resets it
 * to its minimum.
 */
package org.telroro.apptranslator.translation.remote;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringEscapeUtils;
import org.telroro.apptranslator.App;
import org.telroro.apptranslator.R;
import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.BackgroundBus;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.NewRemoteTranslationEvent;
import org.telroro.apptranslator.common.events.RedeemedInvitationEvent;
import org.telroro.apptranslator.common.events.TestAuthenticationKeyEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.GoogleTokenManager;
import org.telroro.apptranslator.common.helpers.LanguagesManager;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;
import org.telroro.apptranslator.service.notification.CustomNotificationManager;
import org.telroro.apptranslator.translation.TranslationRequest;
import org.telroro.apptranslator.translation.remote.azure.AzureAuthenticationManager;
import org.telroro.apptranslator.translation.remote.azure.AzureTranslationService;
import org.telroro.apptranslator.translation.remote.azure.request.AzureTranslationRequest;
import org.telroro.apptranslator.translation.remote.azure.request.StringElement;
import org.telroro.apptranslator.translation.remote.azure.response.AzureAuthenticationErrorResponse;
import org.telroro.apptranslator.translation.remote.azure.response.AzureTranslationResponse;
import org.telroro.apptranslator.translation.remote.pjf.TranslationRequestBody;
import org.telroro.apptranslator.translation.remote.pjf.TranslationResponse;
import org.telroro.apptranslator.translation.remote.pjf.TranslationService;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Single shared instance obtained through getInstance; the private constructor runs when
 * InstanceHolder is first loaded, so App.context must be ready by the first getInstance call.
 */
public class RemoteTranslationManager {

    /**
     * Guards translationRequestStack and the changes of isRequestPending; enqueue is also called
     * while it is held (from dequeue), which works because Java monitors are reentrant.
     */
    private final Object stackLock = new Object();
    private TranslationService service;
    private AzureTranslationService azureService;
    private int maxCharactersPerRemoteRequest;
    /**
     * Current delay before a scheduled send, kept between minRequestTickTimeMs and
     * maxRequestTickTimeMs by the reset and doubling helpers and shared by every scheduler and
     * both send paths.
     */
    private int requestTickTimeMs;
    private int minRequestTickTimeMs;
    private int maxRequestTickTimeMs;
    /**
     * True from the moment enqueue submits a scheduler until that scheduler's dequeue begins or
     * its sleep is interrupted, so at most one scheduler is waiting at a time; once dequeue clears
     * it, a new scheduler may start while the previous batch is still being sent.
     */
    private volatile boolean isRequestPending;
    /**
     * Used as a stack: push, peek and pop work on the head, so the newest request is sent first,
     * while pollLast drops from the tail, the oldest entry.
     */
    private Deque<TranslationRequest> translationRequestStack;
    private int maxStackSize;
    /**
     * Package name from the latest enqueue call; it is shared by every queued request and sent
     * with each batch that goes through translate, whichever call added the request.
     */
    private String translationPackageName = null;
    private int maxTextsPerRemoteRequest;

    public static RemoteTranslationManager getInstance() {
        return RemoteTranslationManager.InstanceHolder.instance;
    }

    /**
     * Drops every queued request and restores the minimum tick; a scheduler already waiting is not
     * stopped, and when it reaches dequeue it finds an empty stack and sends nothing.
     */
    public void clear() {
        Logger.log(this, "clear");
        synchronized (stackLock) {
            translationRequestStack.clear();
            resetRequestTickTime();
        }
    }

    private RemoteTranslationManager() {
        isRequestPending = false;

        // initialize REST API
        Resources resources = App.context.getResources();
        // Level NONE makes the interceptor write nothing; this one client, with its connect
        // timeout in seconds from resources, backs both Retrofit services.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(resources.getInteger(R.integer.requestTimeoutS), TimeUnit.SECONDS)
                .build();
        // Retrofit tries converters in the order added, so plain strings go through the scalars
        // converter and other body types through Gson.
        service = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.service_remote_api_url))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
                .create(TranslationService.class);
        // The Azure service exchanges XML; Format(0) makes the Simple XML persister write with no
        // indentation.
        azureService = new Retrofit.Builder()
                .baseUrl(App.context.getString(R.string.azure_translation_url))
                .addConverterFactory(SimpleXmlConverterFactory.create(new Persister(new Format(0))))
                .client(okHttpClient)
                .build()
                .create(AzureTranslationService.class);
        maxCharactersPerRemoteRequest = resources.getInteger(R.integer.maxCharactersPerRemoteRequest);
        maxTextsPerRemoteRequest = resources.getInteger(R.integer.maxTextsPerRemoteRequest);
        // The configured tick is the floor that resetRequestTickTime returns to after backoff.
        minRequestTickTimeMs = resources.getInteger(R.integer.requestTickTimeMs);
        requestTickTimeMs = minRequestTickTimeMs;
        maxRequestTickTimeMs = resources.getInteger(R.integer.maxRequestTickTimeMs);
        translationRequestStack = new LinkedList<>();
        maxStackSize = App.context.getResources().getInteger(R.integer.maxQueuedRequests);

        BackgroundBus.getInstance().register(this);
        UIBus.getInstance().register(this);
    }

    private void resetRequestTickTime() {
        requestTickTimeMs = minRequestTickTimeMs;
    }
    /**
     * Doubles the tick, capped at maxRequestTickTimeMs; with a minimum of 1000 and a maximum of
     * 8000, repeated calls give 2000, 4000, 8000, 8000, and a tick of 0 stays 0. It always returns
     * true so it can sit at the end of the scheduler's loop condition, where it runs only after
     * getIdToken returned null.
     */
    private boolean doubleRequestTickTime() {
        requestTickTimeMs = Math.min(requestTickTimeMs * 2, maxRequestTickTimeMs);
        return true;
    }

    /**
     * Adds a request and makes sure a scheduler will send it; it is called by outside callers, by
     * dequeue and by both failure paths while a batch is being handled.
     */
    public void enqueue(final TranslationRequest request, final String translationPackageName) {
        synchronized (stackLock) {
            this.translationPackageName = translationPackageName;
            translationRequestStack.push(request);
            // After the push the stack can hold one more than maxStackSize, and the tail is
            // removed; with a maxStackSize of 0 the request just pushed is the one dropped.
            if (translationRequestStack.size() > maxStackSize) {
                Logger.log(this, "too many enqueued requests, dropping oldest one");
                translationRequestStack.pollLast();
            }
            Logger.log(this, "enqueue " + request);
            // While a scheduler is waiting, later requests only join the stack and go out with its
            // batch.
            if (!isRequestPending) {
                isRequestPending = true;
                // The Thread object serves only as a Runnable: the executor calls run() on one of
                // its own threads, and setName renames that executing thread.
                Thread thread  = new Thread() {
                    @Override
                    public void run() {
                        setName("requestScheduler");
                        Logger.log(this, " ---- BEGIN ---- schedule remote translation");
                        // Sleeps one tick, then repeats while no id token is available, doubling
                        // the tick each round; the check runs even when the batch will go to
                        // Azure, so that path also waits for a token.
                        do {
                            Logger.log(this, "remote translation scheduled for now + " + requestTickTimeMs + "ms");
                            try {
                                Thread.sleep(requestTickTimeMs);
                            } catch (InterruptedException e) {
                                // On interrupt the scheduler gives up without sending; clearing
                                // the flag under the lock lets the next enqueue start a new
                                // scheduler, and the queued requests wait on the stack until then.
                                Logger.log(this, " ---- END ---- due to [" + e.toString() + "]");
                                synchronized (stackLock) {
                                    isRequestPending = false;
                                    return;
                                }
                            }
                        } while (GoogleTokenManager.getInstance().getIdToken(App.context) == null && doubleRequestTickTime());
                        dequeue();
                    }
                };
                NetworkExecutorService.getInstance().submit(thread);
            }
        }
    }

    private void dequeue() {
        Logger.log(this, "dequeue");
        // Read before the lock is taken and stamped on every request of the batch, so a token
        // renewed after a failure is picked up by the next dequeue.
        String idToken = GoogleTokenManager.getInstance().getIdToken(App.context);
        List<TranslationRequest> requestList = new ArrayList<>();
        synchronized (stackLock) {
            // Cleared first so the enqueue below, or a concurrent one, starts a fresh scheduler
            // for the requests left behind.
            isRequestPending = false;
            boolean hasCapacity = true;
            int requestTextCharCount = 0;
            int requestTextCount = 0;
            // A request is taken only if, with it counted, both totals stay strictly below their
            // limits, or if it is the batch's first, so a text reaching a limit alone goes in a
            // batch of its own. With maxTextsPerRemoteRequest of 10, at most 9 texts go per batch.
            // The request that would reach a limit stays at the head for the next batch.
            while (hasCapacity && !translationRequestStack.isEmpty()) {
                TranslationRequest translationRequest = translationRequestStack.peek();
                requestTextCount++;
                requestTextCharCount += translationRequest.getText().length();
                // With a character limit of 100 and queued texts of 40, 50 and 30 characters, the
                // totals 40 and 90 pass, 120 fails, so the batch holds two texts and the third
                // remains at the head.
                hasCapacity = requestTextCharCount < maxCharactersPerRemoteRequest &&
                        requestTextCount < maxTextsPerRemoteRequest;
                if (hasCapacity || requestList.isEmpty()) {
                    translationRequest.idToken = idToken;
                    requestList.add(translationRequest);
                    translationRequestStack.pop();
                }
            }
            // The requests left past the limits go in the next batch: a new scheduler sends it.
            if (!translationRequestStack.isEmpty()) {
                // Popping and re-pushing the head leaves the stack order unchanged; the call
                // serves to start a scheduler, and the reentrant lock lets it run inside this
                // synchronized block.
                enqueue(translationRequestStack.pop(), translationPackageName);
            }
        }
        // The send runs outside the lock, so enqueue callers are not held up during the network
        // call.
        if (!requestList.isEmpty()) {
            SharedPreferencesManager spm = SharedPreferencesManager.getInstance();
            // Azure is used only when both preference flags are set; that path sends an
            // authorization header and ignores the id token stamped on the requests.
            if (spm.getIAPCharacters2mPurchased() && spm.useAzureTranslationAPI()) {
                azureTranslate(requestList, AzureAuthenticationManager.getInstance().retrieveAuthorizationHeader());
            } else {
                translate(requestList);
            }
        }
    }

    /**
     * Tests a key by translating one text with it and returns an event describing the result: a
     * null authorizationHeader means no header was obtained for the key, a non-null translation
     * means success, and error holds the service's message when its error body parsed. The call is
     * synchronous and blocks the calling thread for the whole exchange.
     */
    public TestAuthenticationKeyEvent testAzureAuthenticationKey(String key, String text, String fromLang, String toLang) {
        TestAuthenticationKeyEvent testAuthenticationKeyEvent = new TestAuthenticationKeyEvent();
        testAuthenticationKeyEvent.authenticationKey = key;
        // Fills the event's authorizationHeader from the key it carries; a null result ends the
        // test before any translation call.
        AzureAuthenticationManager.getInstance().getAuthorizationHeader(testAuthenticationKeyEvent);
        if (testAuthenticationKeyEvent.authorizationHeader == null) {
            return testAuthenticationKeyEvent;
        }
        String fromAzureLanguage = LanguagesManager.getInstance().getAzureLanguageCode(fromLang);
        String toAzureLanguage = LanguagesManager.getInstance().getAzureLanguageCode(toLang);
        final AzureTranslationRequest request = new AzureTranslationRequest();
        request.From = fromAzureLanguage;
        request.To = toAzureLanguage;
        request.Texts = new ArrayList<>();
        // Unlike azureTranslate, the text is sent as given, with no line-break replacement.
        request.Texts.add(new StringElement(text));
        AzureTranslationResponse azureResponse = null;
        try {
            Response<AzureTranslationResponse> response = azureService.translate(testAuthenticationKeyEvent.authorizationHeader, fromAzureLanguage, toAzureLanguage, App.context.getString(R.string.azure_content_type), App.context.getString(R.string.azure_category), request).execute();
            if (!response.isSuccessful()) {
                ResponseBody responseBody = response.errorBody();
                String msg = "Failed to retrieve translation response.";
                if (responseBody != null) {
                    // Read once into jsonBody because an OkHttp response body can be consumed only
                    // once; the same string feeds both the log message and the JSON parse.
                    String jsonBody = responseBody.string();
                    msg += "\nerror:" + jsonBody;
                    try {
                        AzureAuthenticationErrorResponse errorResponse = new Gson().fromJson(jsonBody, AzureAuthenticationErrorResponse.class);
                        if (errorResponse != null && errorResponse.error != null)
                            testAuthenticationKeyEvent.error = errorResponse.error.message;
                    } catch (JsonSyntaxException e) {
                        // not a JSON error body; the event keeps no error message
                    }
                }
                Logger.log(this, msg);
                return testAuthenticationKeyEvent;
            }
            azureResponse = response.body();
            Logger.log(this, "Remote translation response OK");
            if (azureResponse == null) {
                return testAuthenticationKeyEvent;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return testAuthenticationKeyEvent;
        }
        // Exactly one translation is expected for the one text sent; any other count returns the
        // event with translation still null.
        if (azureResponse.getTranslations().size() != 1) {
            Logger.log(this, "Translation response size does not match request size.");
            return testAuthenticationKeyEvent;
        }
        // parse result
        testAuthenticationKeyEvent.translation = StringEscapeUtils.unescapeHtml4(azureResponse.getTranslations().get(0));
        return testAuthenticationKeyEvent;
    }

    /**
     * Sends one batch to Azure and blocks until it answers; every request is translated with the
     * languages of the first one, mapped to Azure codes. On success each request gets its
     * translation by position and the list is posted in a NewRemoteTranslationEvent; on any
     * failure the list is put back through enqueue.
     */
    private void azureTranslate(final List<TranslationRequest> requestList, String authorizationHeader) {
        if (requestList.isEmpty()) {
            Logger.log(this, " ---- END ---- due to [List of translation requests is empty]");
            return;
        }
        final AzureTranslationRequest request = new AzureTranslationRequest();
        String fromAzureLanguage = LanguagesManager.getInstance().getAzureLanguageCode(requestList.get(0).fromLanguage);
        String toAzureLanguage = LanguagesManager.getInstance().getAzureLanguageCode(requestList.get(0).toLanguage);
        request.From = fromAzureLanguage;
        request.To = toAzureLanguage;
        request.Texts = new ArrayList<>();
        for (TranslationRequest translationRequest : requestList) {
            String textToTranslate = translationRequest.getText().toString();
            // Line breaks become <br> tags before sending and are turned back into newlines when
            // the result is parsed.
            String formattedText = textToTranslate.replace("\n", "<br>");
            request.Texts.add(new StringElement(formattedText));
        }
        AzureTranslationResponse azureResponse = null;
        try {
            Logger.log(this, "Remote translation request dispatched");
            Logger.log(this, "authorizationHeader: " + (authorizationHeader != null ? "<present>" : "null"));
            Response<AzureTranslationResponse> response = azureService.translate(authorizationHeader, fromAzureLanguage, toAzureLanguage,App.context.getString(R.string.azure_content_type),
                    App.context.getString(R.string.azure_category),
                    request).execute();
            Logger.log(this, "Received response:" + response.body());
            if (!response.isSuccessful()) {
                ResponseBody responseBody = response.errorBody();
                String msg = "Failed to retrieve translation response.";
                if (responseBody != null) {
                    msg += "\nerror:" + responseBody.string();
                }
                Logger.log(this, msg);
                // A 400 answer makes the authentication manager renew its header, so the retry can
                // use a new one; the batch is retried whatever the status.
                if (response.code() == 400) {
                    Logger.log(this, "requesting new authorization header");
                    AzureAuthenticationManager.getInstance().renew();
                }
                // Throwing RuntimeException routes each failure, including a bad status, into the
                // single catch block that backs off and re-enqueues.
                throw new RuntimeException();
            }
            azureResponse = response.body();
            // Reset as soon as the status is successful, before the body checks; if a check then
            // fails, the catch doubles it from the minimum, so with a minimum of 1000 ms the next
            // wait is 2000 ms.
            resetRequestTickTime();
            Logger.log(this, "Remote translation response OK");
            if (azureResponse == null) {
                Logger.log(this, "Null TranslationResponse");
                throw new RuntimeException();
            }
            // Translations are matched to requests by index, so the two counts must be equal.
            if (azureResponse.getTranslations().size() != requestList.size()) {
                Logger.log(this, "Translation response size does not match request size.");
                throw new RuntimeException();
            }
        } catch (IOException | RuntimeException e) {
            Logger.log(this, "error:" + e.getMessage());
            doubleRequestTickTime();
            // Each request is pushed back onto the head in list order, so the batch returns
            // reversed with its last request on top; pushes beyond maxStackSize drop the oldest
            // queued requests, and the first push starts a new scheduler if none is waiting.
            for (TranslationRequest translationRequest : requestList) {
                Logger.log(this, "reenqueuing request " + translationRequest);
                enqueue(translationRequest, translationPackageName);
            }
            Logger.log(this, " ---- END ---- due to [" + e.toString() + "]");
            return;
        }
        // parse result
        for (int i = 0; i < azureResponse.getTranslations().size(); i++) {
            // Unescaping runs before the tag replacement, so a line break returned as &lt;br&gt;
            // also becomes a newline.
            String translatedText = StringEscapeUtils.unescapeHtml4(azureResponse.getTranslations().get(i));
            // also undo the line-break tag in its spaced form
            translatedText = translatedText.replace("<br>", "\n");
            translatedText = translatedText.replace("< br >", "\n");
            TranslationRequest translationRequest = requestList.get(i);
            translationRequest.setTranslatedText(translatedText);
            Logger.log(this, "Update with translated text " + translationRequest);
        }
        // Subscribers receive the same request objects that were queued, now carrying their
        // translated text.
        BackgroundBus.getInstance().post(getClass().getSimpleName(), new NewRemoteTranslationEvent(requestList));
        Logger.log(this, " ---- END ---- success");
    }

    /**
     * Sends one batch to the app's own API and blocks until it answers; failure and success follow
     * azureTranslate, except that a 401 renews the Google id token and a successful response also
     * stores the character bank and may report redeemed invitations.
     */
    public void translate(final List<TranslationRequest> requestList) {
        if (requestList.isEmpty()) {
            Logger.log(this, " ---- END ---- due to [List of translation requests is empty]");
            return;
        }
        TranslationRequestBody request = new TranslationRequestBody();
        request.packageName = translationPackageName;
        for (TranslationRequest translationRequest : requestList) {
            String textToTranslate = translationRequest.getText().toString();
            String formattedText = textToTranslate.replace("\n", "<br>");
            request.texts.add(formattedText);
        }
        TranslationResponse translationResponse = null;
        // The first request's languages and id token stand for the whole batch.
        String fromLang = requestList.get(0).fromLanguage;
        String toLang = requestList.get(0).toLanguage;
        String idToken = requestList.get(0).idToken;
        try {
            Logger.log(this, "Remote translation request dispatched");
            Logger.log(this, "idToken: " + (idToken != null ? "<present>" : "null"));
            Response<TranslationResponse> response = service.translate(idToken, fromLang, toLang, request).execute();
            if (!response.isSuccessful()) {
                ResponseBody responseBody = response.errorBody();
                String msg = "Failed to retrieve translation response.";
                if (responseBody != null) {
                    msg += "\nerror:" + responseBody.string();
                }
                Logger.log(this, msg);
                if (response.code() == 401) {
                    // The request does not have valid authentication credentials for the operation.
                    Logger.log(this, "requesting new id token");
                    // The renewed token is not put on this batch; it is read again by the dequeue
                    // that resends these re-enqueued requests.
                    GoogleTokenManager.getInstance().renewIdToken(App.context);
                }
                throw new RuntimeException();
            }
            translationResponse = response.body();
            // As in azureTranslate, the tick resets before the body checks, so a failed check
            // backs off from the minimum.
            resetRequestTickTime();
            Logger.log(this, "Remote translation response OK");
            if (translationResponse == null) {
                Logger.log(this, "Null TranslationResponse");
                throw new RuntimeException();
            }
            if (translationResponse.toTexts.size() != requestList.size()) {
                Logger.log(this, "Translation response size does not match request size.");
                throw new RuntimeException();
            }
        } catch (IOException | RuntimeException e) {
            doubleRequestTickTime();
            for (TranslationRequest translationRequest : requestList) {
                Logger.log(this, "reenqueuing request " + translationRequest);
                enqueue(translationRequest, translationPackageName);
            }
            Logger.log(this, " ---- END ---- due to [" + e.toString() + "]");
            return;
        }
        // parse result
        // Stored only after the response passes the checks above.
        SharedPreferencesManager.getInstance().setCharacterBank(translationResponse.characterBank);
        // Translated texts are assigned to requests by position, which the size check above makes
        // valid.
        for (int i = 0; i < translationResponse.toTexts.size(); i++) {
            String translatedText = StringEscapeUtils.unescapeHtml4(translationResponse.toTexts.get(i));
            // also undo the line-break tag in its spaced form
            translatedText = translatedText.replace("<br>", "\n");
            translatedText = translatedText.replace("< br >", "\n");
            final TranslationRequest translationRequest = requestList.get(i);
            translationRequest.setTranslatedText(translatedText);
            Logger.log(this, "Update with translated text " + translationRequest);
        }
        BackgroundBus.getInstance().post(getClass().getSimpleName(), new NewRemoteTranslationEvent(requestList));

        // check for redeemed invitations
        if (translationResponse.rewardedInvitations != null && !translationResponse.rewardedInvitations.isEmpty()) {
            // The notification manager is instantiated before the UI event is posted, and the
            // event's list receives all rewarded invitations from the response.
            CustomNotificationManager.instantiate();
            RedeemedInvitationEvent event = new RedeemedInvitationEvent();
            event.redeemedInvitations.addAll(translationResponse.rewardedInvitations);
            UIBus.getInstance().post(RemoteTranslationManager.class.getSimpleName(), event);
        }
        Logger.log(this, " ---- END ---- success");
    }

    /**
     * The JVM creates the instance when InstanceHolder is first used, which happens in
     * getInstance; class initialization runs only once even when several threads call getInstance
     * at the same time.
     */
    private static class InstanceHolder {
        private static final RemoteTranslationManager instance = new RemoteTranslationManager();
    }
}
