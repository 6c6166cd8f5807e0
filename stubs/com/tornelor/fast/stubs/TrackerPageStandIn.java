package com.tornelor.fast.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Random;

import org.json.JSONObject;

/**
 * Stand-in for the GA4 tracker page, for the tests and the example only. Robolectric's WebView runs
 * no page, so this does the page's part: when a WebView in the activity's content last loaded the
 * tracker page, it makes a client id as gtag does (a random number and the current seconds) and
 * hands {"client_id": id} to the object registered there as JSInterface.
 */
public class TrackerPageStandIn {

    public static final String PAGE = "https://ga4.tracker.example/index.html";

    /** Returns the client id handed over, or null when no WebView shows the page. */
    public static String play(Activity activity) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof WebView))
                continue;
            WebView webView = (WebView) content.getChildAt(i);
            if (!PAGE.equals(shadowOf(webView).getLastLoadedUrl()))
                continue;
            Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
            String clientId = new Random().nextInt(Integer.MAX_VALUE) + "." + System.currentTimeMillis() / 1000;
            Method androidMsg = bridge.getClass().getMethod("androidMsg", String.class);
            androidMsg.setAccessible(true);
            androidMsg.invoke(bridge, new JSONObject().put("client_id", clientId).toString());
            return clientId;
        }
        return null;
    }
}
