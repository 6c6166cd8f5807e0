/*
 * Checks LegacyAnalytics through AnalyticsFacade: its offline queue, a bad stored record and a
 * campaign handed in. It also checks one ConnectionSender failure that a listener hears.
 */
package com.tornelor.fast.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tornelor.fast.connection.ConnectionSender;
import com.tornelor.fast.connection.HitRequest;
import com.tornelor.fast.listener.ResponseListener;
import com.tornelor.fast.stubs.CollectStandIn.Hit;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.AppInfoProvider;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class LegacyAnalyticsTest extends AnalyticsTestBase {

    @Test
    public void offlineHitsWaitAndGoOutInOrderFollowedByQueueSent() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is saved so that it can be put back once the offline hits are
        // queued.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network, isNetworkAvailable returns false, so none of the 103 events is
        // sent yet.
        for (int label = 0; label < 103; label++)
            AnalyticsFacade.sendGetMoreGames(context, "offline", "" + label);
        assertEquals(0, awaitHits(0).size());

        shadowOf(manager).setActiveNetworkInfo(network);
        AnalyticsFacade.sendScreenView(context);
        // 101 were stored when the screen view counted them; storing its start hit keeps the newest 100.
        List<Hit> hits = awaitHits(100);
        assertEquals(100, hits.size());
        for (int i = 0; i < 100; i++)
            assertTrue(hits.get(i).body, hits.get(i).body.contains("&ea=offline&el=" + (i + 3) + "&"));

        idleFor(5);
        hits = awaitHits(102);
        assertEquals(102, hits.size());
        assertTrue(hits.get(100).body.contains("&t=pageview&dp=%2F&sc=end"));
        // After the session-end pageview, a queueSent event reports the count 101 as its label.
        assertTrue(hits.get(101).body.contains("&t=event&ec=Game_Behavior&ea=queueSent&el=101&"));
    }

    @Test
    public void aStoredRecordWithNoPipeIsSkipped() throws Exception {
        // A record in AnalList without a '|' yields no request: only the game start is sent.
        context.getSharedPreferences("Spaghetti_Analytics", 0).edit().putString("AnalList", "no pipe here").commit();
        AnalyticsFacade.sendGameStart(context);

        List<Hit> hits = awaitHits(1);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).body.contains("&ea=gameStart&"));
    }

    @Test
    public void theCampaignHandedInReplacesDefault() throws Exception {
        // The campaign is set before the hit; the base class's @After sets it back to null, so
        // later tests see cn and cs as default.
        AppInfoProvider.getInstance().setCampaignInfo(new CampaignInfo("spring", "store"));
        AnalyticsFacade.sendGameStart(context);

        assertTrue(awaitHits(1).get(0).body.contains("&cn=spring&cs=store&"));
        assertTrue(LegacyAnalytics.getInstance().buildParamString(context).contains("&cn=spring&cs=store&"));
        assertTrue(GtagAnalytics.getInstance().buildUrlParameters(context).contains("&cn=spring&cs=store&"));
    }

    @Test
    public void aListenerHearsARequestThatNoUrlAnswered() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a local port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final String[] outcome = new String[3];
        HitRequest request = new HitRequest();
        // With body left null, the two params are sent form-encoded as t=event.
        request.params = new String[]{"t", "event"};
        request.listener = new ResponseListener() {
            @Override
            public void onCompleted(String result, String error) {
                outcome[0] = "completed";
                outcome[1] = result;
                outcome[2] = error;
            }
        };
        ConnectionSender.send(request, new String[]{"http://127.0.0.1:" + closedPort + "/collect"});
        // The listener is called from a Handler on the main looper, so the test must idle that
        // looper for the callback to run.
        idleUntil(() -> outcome[0] != null);

        assertEquals("completed", outcome[0]);
        // When no URL answered, onCompleted gets a null result and the exception text as the
        // error.
        assertNull(outcome[1]);
        assertNotNull(outcome[2]);
    }
}
