package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' API client (Play services cannot run here). It keeps the
 * options of each API it is built with and connects at once: an auto-managed client is connected
 * when built (as at its activity's start), any other one by connect(). As connect() returns with
 * the client connected, the caller runs its own onConnected (GoogleTokenManager.onServiceStart
 * does), so no connection callback is called, and no connection ever fails.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Map<Api<?>, Object> options;
    private boolean connected;

    private GoogleApiClient(Map<Api<?>, Object> options, boolean connected) {
        this.options = options;
        this.connected = connected;
    }

    /**
     * The options the client was built with for the given API, or null.
     */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) options.get(api);
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final Map<Api<?>, Object> options = new HashMap<>();
        private boolean autoManaged;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManaged = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public Builder addApi(Api<?> api) {
            options.put(api, null);
            return this;
        }

        /**
         * Accepted; see the class comment for why it is never called.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        /**
         * Accepted; the stand-in's connections never fail.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options, autoManaged);
        }
    }
}
