package org.telroro.apptranslator.settings.credit.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.telroro.apptranslator.common.Logger;
import org.telroro.apptranslator.common.bus.UIBus;
import org.telroro.apptranslator.common.events.IAPAsyncEndEvent;
import org.telroro.apptranslator.common.events.IAPAsyncStartEvent;
import org.telroro.apptranslator.common.executors.NetworkExecutorService;
import org.telroro.apptranslator.common.helpers.SecurityHelper;
import org.telroro.apptranslator.common.helpers.SharedPreferencesManager;

/**
 * In-app billing through the store's billing service (in-app billing v3). It binds to the service,
 * checks that in-app items are supported, queries the owned purchases and the prices, runs the
 * purchase flow and consumes purchases. One asynchronous operation runs at a time, framed by
 * IAPAsyncStartEvent and IAPAsyncEndEvent on UIBus; listeners are called on the main thread.
 * Every purchase the store reports is checked first against the app's public key: one whose
 * signature does not verify never reaches a caller.
 */
public class IabHelper {

    /** The store's response code for success; IabHelper's own codes are negative. */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // Keys of the store's bundles and result intents.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final static Charset UTF_8 = Charset.forName("UTF-8");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String base64PublicKey;
    private Context context;
    private IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;
    private boolean setupDone = false;
    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    private boolean disposeAfterAsync = false;
    // The purchase flow waiting for its activity result.
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param context          the context that binds to the billing service
     * @param base64PublicKey  the app's public key (Base64 X.509 RSA), which purchases are
     *                         verified with
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /** Rebinds the helper to the given context (the activity it serves now). */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Binds to the store's billing service and checks that in-app items are supported. The
     * listener hears the result once the service is connected, or at once when the device has no
     * billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Logger.log(this, "startSetup");
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Logger.log(IabHelper.class.getSimpleName(), "billing service connected");
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response,
                            setupDone ? "Setup successful" : "In-app billing not supported");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log(IabHelper.class.getSimpleName(), "billing service disconnected");
                setupDone = false;
                service = null;
            }
        };
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The developer payload of a purchase of productId by the signed-in user: productId encrypted
     * with the user's subject (SecurityHelper), in URL-safe Base64. The same user and product
     * always give the same payload, so a returned purchase can be checked against a new one.
     * Throws when no user is signed in.
     */
    public String generateDeveloperPayload(String productId) throws Exception {
        byte[] res = SecurityHelper.encrypt(productId,
                SharedPreferencesManager.getInstance().getUserSubject());
        return new String(Base64.encode(res, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), UTF_8);
    }

    /**
     * Starts the store's buy flow for sku. The flow ends in the activity's onActivityResult,
     * which hands it to {@link #handleActivityResult}; if the store refuses the buy, the listener
     * hears it at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while buying " + sku);
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow with the store's activity result: the response code, the purchase
     * data and its signature. Only a purchase whose signature verifies is handed on as a success.
     *
     * @return true when the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Purchase failed");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the purchase result");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable purchase data");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries the owned in-app purchases and, if querySkuDetails, the details of itemSkus, off
     * the main thread. The app sells no subscriptions: subsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
            List<String> subsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("queryInventory");
        final String packageName = context.getPackageName();
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(packageName, inventory);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(packageName, itemSkus, inventory);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Unreadable inventory");
                }
                final IabResult inventoryResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(inventoryResult, inventory);
                    }
                });
            }
        });
    }

    /** Consumes a purchase off the main thread, so that its item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final String packageName = context.getPackageName();
        NetworkExecutorService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult consumeResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        });
    }

    /**
     * Unbinds from the billing service now, or once the running asynchronous operation ends.
     */
    public synchronized void disposeWhenFinished() {
        if (asyncInProgress) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        Logger.log(this, "dispose");
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /** Reads the owned purchases into inventory; only verified ones are added. */
    private IabResult queryPurchases(String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items");
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (dataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "No purchase lists in the owned items");
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } else {
                    verificationFailed = true;
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);

        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items read");
    }

    /** Reads the details of skus into inventory. */
    private IabResult querySkuDetails(String packageName, List<String> skus, Inventory inventory)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying item details");
        }
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "No details list in the item details");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read");
    }

    /**
     * Checks the store's signature of purchase data with the app's public key (SHA1withRSA).
     * Anything that does not verify, a missing key or signature included, fails.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (Exception e) {
            Logger.log(this, "signature verification error: " + e);
        }
        Logger.log(this, "signature verification failed: " + purchaseData);
        return false;
    }

    /** The response code of a store answer; the store leaves it out on success. */
    private int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IabHelper is not set up, cannot " + operation);
        }
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Cannot start " + operation + " while "
                    + asyncOperation + " is in progress");
        }
        asyncInProgress = true;
        asyncOperation = operation;
        UIBus.getInstance().post(IabHelper.class.getSimpleName(), new IAPAsyncStartEvent());
    }

    private synchronized void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
        UIBus.getInstance().post(IabHelper.class.getSimpleName(), new IAPAsyncEndEvent());
        if (disposeAfterAsync) {
            disposeAfterAsync = false;
            dispose();
        }
    }
}
