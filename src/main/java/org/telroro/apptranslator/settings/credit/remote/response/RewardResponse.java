/*
 * Reward reply body holding a success part or an error part; isSuccess tests success alone.
 */
package org.telroro.apptranslator.settings.credit.remote.response;

public class RewardResponse {

    public SuccessElement success;
    public ErrorElement error;

    public boolean isSuccess() {
        return success != null;
    }
}
