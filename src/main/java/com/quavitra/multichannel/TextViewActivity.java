/*
 * Shows a legal text fetched from the server as formatted text in a single TextView. The URI comes
 * from the launching intent, but only if its scheme is https and its authority equals the
 * configured host; in every other case it falls back to the terms-of-service endpoint on that
 * host. A spinner that cannot be cancelled stays up while a Volley GET runs, and each response or
 * error path dismisses it. On success the "data" field of the JSON body is rendered as HTML.
 */
package com.quavitra.multichannel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TextViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_view);

        final TextView textView = findViewById(R.id.tcView);

        Intent intent = getIntent();
        Uri data = intent.getData();

        String host = getResources().getString(R.string.mb_host);

        // Null data, any other scheme, or an authority that differs in any way (for example the
        // same host with a port added) all lead to the fallback URI.
        if (data == null || !"https".equalsIgnoreCase(data.getScheme()) || !host.equalsIgnoreCase(data.getEncodedAuthority())) {
            data = Uri.parse("https://" + host + "/ws/legals/termsOfServices");
        }

        final ProgressDialog progress = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        // Not cancellable, so the spinner stays up until one of the listeners below dismisses it.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, data.toString(), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progress.dismiss();
                            String data = response.getString("data");
                            // The regex lazily matches from "<style" to the first closing style
                            // tag, across line breaks through (.|\n|\r), and removes each such
                            // block so its CSS text never reaches Html.fromHtml.
                            textView.setText(Html.fromHtml(data.replaceAll("<style((.|\\n|\\r)*?)<\\/style>", "")));
                        }catch (Exception e) {
                            e.printStackTrace();
                            progress.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Log.e("MY BAD :", error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The User-Agent is the package name followed by a fixed "/1.0".
                headers.put("User-Agent", getApplicationContext().getPackageName() + "/1.0");
                return headers;
            }
        };

        // Access the RequestQueue through your singleton class.
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest);
    }

}
