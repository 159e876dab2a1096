/*
 * updateConnectionState checks the active network and writes a connected flag through
 * SharedPreferencesManager. isConnected only reads that flag back, so its answer is as fresh as
 * the last update. The first update runs when the single instance is created.
 */
package org.telroro.apptranslator.common.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telroro.apptranslator.App;
import org.telroro.apptranslator.common.Logger;

/**
 * Class to cache the network connection status;
 * all communication is via the SharedPreferences
 */
public class NetworkConnectionManager {

    public static NetworkConnectionManager getInstance() {
        return InstanceHolder.instance;
    }
    
    private NetworkConnectionManager() {
    	
    	updateConnectionState(App.context);
    }

    public static void updateConnectionState(Context context) {
    	
		NetworkInfo networkInfo = null;
    	// A missing ConnectivityManager and the lack of an active network both count as not
    	// connected.
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
			networkInfo = cm.getActiveNetworkInfo();
    	boolean isConnected = (networkInfo != null && networkInfo.isConnected());
    	
    	// The flag is written even when it has not changed, and the result is logged by class name
    	// because the method is static.
    	SharedPreferencesManager.getInstance().setConnectedToNetwork(isConnected);
    	Logger.log(NetworkConnectionManager.class.getSimpleName(), "connection state:" + isConnected);
    }
    
    public boolean isConnected() {
    	return SharedPreferencesManager.getInstance().isConnectedToNetwork();
    }
    
    private static class InstanceHolder {
        private static final NetworkConnectionManager instance = new NetworkConnectionManager();
    }
}
