/*
 * Gson shape that wraps the detail under an error field, the nested error form.
 */
package org.telroro.apptranslator.translation.remote.azure.response;

public class AzureAuthenticationErrorResponse {

    public AzureAuthenticationErrorDetail error;
}
