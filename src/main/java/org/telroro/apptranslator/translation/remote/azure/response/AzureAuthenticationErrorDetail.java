/*
 * Gson shape of a flat error body with a status code and message.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

public class AzureAuthenticationErrorDetail {

    public int statusCode;
    public String message;
}
