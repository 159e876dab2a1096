/*
 * Request body for an in-app purchase claim: purchase data and its signature.
 */
package org.telroro.apptranslator.settings.credit.remote.iap;

public class IAPRequest {
    public String purchaseData = null;
    public String dataSignature = null;
}
