/*
 * Stand-in for the Google Play store's in-app billing service interface (in-app billing v3), the
 * service IabHelper binds to. Only the calls IabHelper makes. The answers are Bundles keyed as the
 * store keys them (RESPONSE_CODE, DETAILS_LIST, BUY_INTENT, INAPP_PURCHASE_DATA_LIST, ...).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** Returns the store's response code: 0 when the item type is supported for the app. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details (JSON strings in DETAILS_LIST) of the skus listed in ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** The buy intent (a PendingIntent in BUY_INTENT) for one sku, or an error RESPONSE_CODE. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** The owned purchases: data and signature lists, and a continuation token while more follow. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** Consumes the purchase with the given token; returns the store's response code. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /**
     * A local service object: the binder handed to onServiceConnected is the service itself.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a bound binder, or null when the binder is not one. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
