/*
 * Drives AnalyticsFacade through AnalyticsTestBase and reads back the requests that reached the
 * local collection server, telling legacy hits (/collect, form-encoded) from GA4 hits
 * (/mp/collect, JSON) by their path. Tests that expect GA4 traffic first call connectTracker so
 * that a client id exists. They move the module's clock with idleFor to release timed sends.
 */
package com.tornelor.fast.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tornelor.fast.stubs.CollectStandIn.Hit;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** One test a job of AnalyticsFacade, with GA4 and the legacy queue both on as fast.properties ships. */
public class AnalyticsFacadeTest extends AnalyticsTestBase {

    @Test
    public void clientParamsJoinTheGa4IdAndTheStableInstallId() throws Exception {
        String clientId = connectTracker();
        String params = AnalyticsFacade.getClientParams(context);
        // The install id is read from the module's own stored preferences, so the expected string
        // uses the value the module keeps.
        String installId = context.getSharedPreferences("Spaghetti_Analytics", 0).getString("UUID", null);

        assertEquals(clientId + "&ocid=" + installId, params);
        // A second call must give the same string, so neither id is made afresh per call.
        assertEquals(params, AnalyticsFacade.getClientParams(context));
        // With no campaign handed in, cn and cs read default, and the space in the app name is
        // form-encoded as '+'.
        assertEquals("cid=" + installId + "&cn=default&cs=default&an=FAST+Analytics&av=",
                LegacyAnalytics.getInstance().buildParamString(context));
    }

    @Test
    public void notificationGoesToBothSides() throws Exception {
        connectTracker();
        AnalyticsFacade.sendNotification(context, 7, true, true);
        AnalyticsFacade.sendNotification(context, 8, false, false);
        AnalyticsFacade.sendSessionStart(context);
        // Five seconds let the second queued GA4 event follow the first, which gives four
        // requests: two legacy and two GA4.
        idleFor(5);
        List<Hit> hits = awaitHits(4);

        String legacy = only(LEGACY, hits).toString();
        // The two booleans pick the category and action: (true, true) gives Notification_GMG with
        // click, and (false, false) gives Notification_GetBack with load; here el comes before ea.
        assertTrue(legacy, legacy.contains("&t=event&ec=Notification_GMG&el=7&ea=click&"));
        assertTrue(legacy, legacy.contains("&t=event&ec=Notification_GetBack&el=8&ea=load&"));
        assertGa4Event(only(GA4, hits).get(0), "Notification_GMG", "click", "7");
        assertGa4Event(only(GA4, hits).get(1), "Notification_GetBack", "load", "8");
    }

    @Test
    public void openPageGoesToBothSidesAsGetMoreGames() throws Exception {
        connectTracker();
        AnalyticsFacade.sendOpenPage(context, "shop");
        assertSentToBoth("GetMoreGames", "openPage", "shop");
    }

    @Test
    public void gameStartGoesToBothSides() throws Exception {
        connectTracker();
        AnalyticsFacade.sendGameStart(context);
        assertSentToBoth("Game_Behavior", "gameStart", "game_start");
    }

    @Test
    public void startHitsAreReplacedBySessionEndAfterFiveSeconds() throws Exception {
        AnalyticsFacade.sendScreenView(context);
        assertEquals(0, awaitHits(0).size());
        // No request goes out when the screen view is sent; after five seconds a single pageview
        // for '/' marked sc=end arrives.
        idleFor(5);
        assertTrue(awaitHits(1).get(0).body.contains("&t=pageview&dp=%2F&sc=end"));

        AnalyticsFacade.sendStartPageView(context);
        // The start page view adds nothing at first either; its own end hit follows five seconds
        // later.
        assertEquals(1, awaitHits(1).size());
        idleFor(5);
        List<Hit> hits = awaitHits(2);
        assertEquals(2, hits.size());
        assertTrue(hits.get(1).body.contains("&t=pageview&dp=%2F&sc=end"));
    }

    @Test
    public void pageViewSendsTheCallersPage() throws Exception {
        // The page argument alternates keys and values split by '|', here t=pageview and dp=/shop.
        AnalyticsFacade.sendPageView(context, "t|pageview|dp|/shop");
        List<Hit> hits = awaitHits(1);
        assertEquals(LEGACY, hits.get(0).path);
        assertTrue(hits.get(0).body.contains("&av=1.0&t=pageview&dp=%2Fshop&AzaTimer="));
    }

    @Test
    public void sessionStartSendsQueuedEventsOneAtATimeThenStops() throws Exception {
        String clientId = connectTracker();
        GtagAnalytics gtag = GtagAnalytics.getInstance();
        gtag.trackEvent(context, "First", "a", "1");
        gtag.trackEvent(context, "Second", "b", "2");
        AnalyticsFacade.sendSessionStart(context);

        List<Hit> hits = awaitHits(1);
        assertEquals(1, hits.size());
        JSONObject first = new JSONObject(hits.get(0).body);
        assertEquals(clientId, first.getString("client_id"));
        assertEquals(clientId, params(hits.get(0)).getString("document_location"));
        // The sent body carries no timer field.
        assertFalse(first.has("timer"));

        // Only one event goes out per five seconds, so the second arrives after the first wait.
        idleFor(5);
        assertGa4Event(awaitHits(2).get(1), "Second", "b", "2");
        idleFor(5);
        // Once the queue has emptied, a new event waits: even thirty seconds later no third
        // request has gone out.
        gtag.trackEvent(context, "Third", "c", "3");
        idleFor(30);
        assertEquals(2, awaitHits(2).size());
    }

    private void assertSentToBoth(String category, String action, String label) throws Exception {
        AnalyticsFacade.sendSessionStart(context);
        List<Hit> hits = awaitHits(2);
        assertEquals(2, hits.size());
        // The trailing '&' keeps a label from matching a longer one that starts with it.
        assertTrue(only(LEGACY, hits).get(0).body.contains("&t=event&ec=" + category + "&ea=" + action + "&el=" + label + "&"));
        assertGa4Event(only(GA4, hits).get(0), category, action, label);
    }

    /**
     * Shared with GtagAnalyticsTest: a GA4 event is named after its category and carries the
     * category, action and label as event_ parameters.
     */
    static void assertGa4Event(Hit hit, String category, String action, String label) throws Exception {
        assertEquals(GA4, hit.path);
        assertEquals(category, new JSONObject(hit.body).getJSONArray("events").getJSONObject(0).getString("name"));
        assertEquals(category, params(hit).getString("event_category"));
        assertEquals(action, params(hit).getString("event_action"));
        assertEquals(label, params(hit).getString("event_label"));
    }
}
