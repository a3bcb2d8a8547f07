package com.quavitra.multichannel;

import android.app.Application;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ApplicationController extends Application {

    private static ApplicationController instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ApplicationController getInstance() {
        return instance;
    }

    /**
     * Every request goes through one queue, made from the application context on first use.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    /**
     * The token kept by the last login or registration, or "" when there is none.
     */
    public String jwt() {
        return preferences().getString("jwt", "");
    }

    public void saveJwt(String jwt) {
        preferences().edit().putString("jwt", jwt).apply();
    }

    private SharedPreferences preferences() {
        return getSharedPreferences("session", MODE_PRIVATE);
    }
}
