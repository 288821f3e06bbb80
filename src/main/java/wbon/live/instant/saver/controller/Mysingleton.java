/*
 * Gives the process one instance that forwards requests to the queue AppController holds, tagging
 * each request "Mysingleton".
 */
package wbon.live.instant.saver.controller;

import android.content.Context;

import com.android.volley.Request;

/**
 * Hands requests to the Volley queue that the app's AppController holds.
 */
public class Mysingleton {
    private static Mysingleton mInstance;
    private final AppController appController;

    private Mysingleton(Context context) {
        // The cast needs AppController to be the manifest's application class; any other
        // Application type throws ClassCastException here.
        appController = (AppController) context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized Mysingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Mysingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        appController.addToRequestQueue(request, "Mysingleton");
    }
}
