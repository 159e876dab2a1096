package org.telroro.apptranslator;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context that every singleton reads.
 */
public class App extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
