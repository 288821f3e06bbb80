package wbon.live.instant.saver.controller;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole process, made with the application context of the first caller.
 */
public class Mysingleton {
    private static Mysingleton mInstance;
    private final RequestQueue requestQueue;

    private Mysingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Mysingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Mysingleton(context);
        }
        return mInstance;
    }

    public <T> void addTorequestque(Request<T> request) {
        requestQueue.add(request);
    }
}
