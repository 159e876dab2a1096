/*
 * Result of one token request: either the raw token text or the service's error message.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

public class AzureAuthenticationResponse {

    public final String id = "azureAuthenticationToken";

    public String accessToken;
    public String error;
}
