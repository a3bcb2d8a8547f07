/*
 * Starts the member-area activity with a VIEW intent carrying a URI and checks that its web view
 * was asked to load exactly that URI.
 */
package com.quavitra.multichannel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheUriItIsOpenedWith() {
        String uri = "https://m.datingsite.example/f/logingateway/redirect/?jwt=abc";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();

        // setContentView puts the view in as the first child of the android.R.id.content frame, so
        // the web view is found there without an id.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(uri, shadowOf(webView).getLastLoadedUrl());
    }
}
