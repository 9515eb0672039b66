/*
 * Keeps the running Application in a static field set in onCreate, so static code such as setting
 * can reach it, and creates on first use one shared Volley request queue that every added request
 * is tagged for and sent through.
 */
package com.prireto.cleanflight_flasher;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class App extends Application {
    public static final String TAG = App.class
            .getSimpleName();

    private RequestQueue requestQueue;

    private static App instance;

    public static synchronized App getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built once from the application context and reused by later calls.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * A setting of the app (such as a web base address), or defaultValue when none is stored.
     */
    public static String setting(String key, String defaultValue) {
        // Depends on onCreate having run first, because instance is null until then.
        return instance.getSharedPreferences("settings", MODE_PRIVATE).getString(key, defaultValue);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
