/*
 * Checks GtagAnalytics on its own: the tracker WebView it adds and removes, the GA4 queue it saves
 * under GA4_Analytics_Queue/Queue on pause and sends on resume, the parameter string it builds,
 * and the fifteen-minute limit on stored events. Each test starts from a fresh GtagAnalytics
 * instance that AnalyticsTestBase sets up.
 */
package com.tornelor.fast.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tornelor.fast.stubs.CollectStandIn.Hit;
import com.tornelor.fast.stubs.TrackerPageStandIn;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class GtagAnalyticsTest extends AnalyticsTestBase {

    @Test
    public void loadGtagShowsTheTrackerPageUntilItReportsTheClientId() throws Exception {
        Activity activity = startActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GtagAnalytics.getInstance().loadGtag(activity);

        assertEquals(1, content.getChildCount());
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals(1, webView.getLayoutParams().width);
        assertEquals(1, webView.getLayoutParams().height);
        assertEquals(TrackerPageStandIn.PAGE, shadowOf(webView).getLastLoadedUrl());

        // Once the page reports a client id, the WebView leaves the content. A later loadGtag adds
        // none back, because the id is already known.
        String clientId = TrackerPageStandIn.play(activity);
        assertEquals(clientId, GtagAnalytics.getInstance().getClientId(activity));
        assertEquals(0, content.getChildCount());
        GtagAnalytics.getInstance().loadGtag(activity);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void pauseStoresTheWaitingEventsAndResumeSendsThem() throws Exception {
        connectTracker();
        // Pause and resume are called with a different activity from the one that loaded the
        // tracker page.
        Activity activity = startActivity();
        GtagAnalytics gtag = GtagAnalytics.getInstance();
        gtag.resume(activity);
        gtag.trackEvent(activity, "Waiting", "w", "1");
        gtag.pause(activity);

        // The stored queue is the JSON text of the waiting events.
        String stored = activity.getSharedPreferences("GA4_Analytics_Queue", 0).getString("Queue", "");
        assertTrue(stored, stored.contains("\"name\":\"Waiting\""));
        // While paused, thirty seconds pass without any send.
        idleFor(30);
        assertEquals(0, awaitHits(0).size());

        gtag.resume(activity);
        List<Hit> hits = awaitHits(1);
        AnalyticsFacadeTest.assertGa4Event(hits.get(0), "Waiting", "w", "1");
    }

    @Test
    public void destroyWebViewTakesItOutOfTheContent() {
        Activity activity = startActivity();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GtagAnalytics.getInstance().loadGtag(activity);
        assertEquals(1, content.getChildCount());

        // destroyWebView removes the view even before any client id has been reported.
        GtagAnalytics.getInstance().destroyWebView(activity);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void urlParametersRunFromCidToIsga4() throws Exception {
        String id = connectTracker();
        // Country, model and OS version are read at test time, so the expected string follows
        // whatever device Robolectric reports. The exact order and the mix of '+' and %20
        // encodings are part of what is checked.
        assertEquals("cid=" + id + "&document_location=" + id + "&an=FAST+Analytics&document_title=FAST+Analytics"
                        + "&cn=default&cs=default&country=" + Locale.getDefault().getCountry()
                        + "&device_model=" + Build.MODEL + "&os_version=" + Build.VERSION.RELEASE
                        + "&operative_system=Android&city=not%20set&continent=not%20set&device_type=Mobile&isga4=1",
                GtagAnalytics.getInstance().buildUrlParameters(context));
    }

    @Test
    public void eventsOlderThanFifteenMinutesAreDropped() throws Exception {
        connectTracker();
        long now = System.currentTimeMillis();
        // The stale entry is stamped 16 minutes back (960000 ms), past the fifteen-minute limit of
        // 900000 ms; the fresh one carries the current time.
        context.getSharedPreferences("GA4_Analytics_Queue", 0).edit()
                .putString("Queue", "[" + storedEvent("Stale", now - 16 * 60 * 1000) + "," + storedEvent("Fresh", now) + "]")
                .commit();
        AnalyticsFacade.sendSessionStart(context);

        List<Hit> hits = awaitHits(1);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).body.contains("\"name\":\"Fresh\""));
    }

    /**
     * Builds a queue entry in its saved shape: a millisecond timer and an events array holding one
     * named event with empty params.
     */
    private static String storedEvent(String name, long timer) {
        return "{\"timer\":" + timer + ",\"events\":[{\"name\":\"" + name + "\",\"params\":{}}]}";
    }
}
