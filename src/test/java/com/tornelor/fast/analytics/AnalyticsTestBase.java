package com.tornelor.fast.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.tornelor.fast.stubs.CollectStandIn;
import com.tornelor.fast.stubs.TrackerPageStandIn;
import com.tornelor.fast.utils.AppInfoProvider;
import com.tornelor.fast.utils.StaticHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Joins the module as a host app does, against the stand-ins, with fresh singletons each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestBase {

    /**
     * Hits are told apart by path alone.
     */
    static final String GA4 = "/mp/collect";
    static final String LEGACY = "/collect";

    Context context;

    @Before
    public void joinModule() throws Exception {
        CollectStandIn.start();
        // The server lives for the whole JVM, so hits from earlier tests are cleared.
        CollectStandIn.clear();
        // The singletons are reset so no client id, queue or session carries over. GtagAnalytics's
        // field needs reflection to reach.
        LegacyAnalytics.instance = null;
        Field gtag = GtagAnalytics.class.getDeclaredField("instance");
        gtag.setAccessible(true);
        gtag.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // StaticHelper reads its settings only once per JVM, so this call only refreshes the
        // context.
        StaticHelper.setup(context);
    }

    @After
    public void forgetCampaign() {
        // AppInfoProvider is not reset in joinModule, so its campaign is cleared here.
        AppInfoProvider.getInstance().setCampaignInfo(null);
    }

    Activity startActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads the tracker page in a new activity and lets the page stand-in report its client id. */
    String connectTracker() throws Exception {
        Activity activity = startActivity();
        GtagAnalytics.getInstance().loadGtag(activity);
        return TrackerPageStandIn.play(activity);
    }

    /** Runs the main looper until the stand-in holds count requests, then lets any extra one land. */
    List<CollectStandIn.Hit> awaitHits(int count) throws Exception {
        idleUntil(() -> CollectStandIn.hits().size() >= count);
        // The pause lets any request beyond count reach the server, and the idle delivers its
        // answer, so callers can assert exact sizes.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        List<CollectStandIn.Hit> hits = CollectStandIn.hits();
        if (hits.size() < count)
            fail("expected " + count + " requests, got " + hits);
        return hits;
    }

    /** Runs the main looper, where answers arrive from the background sends, until done holds or ten seconds pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms come to about ten seconds. On timeout this returns quietly and the
        // caller's own check fails.
        for (int wait = 0; wait < 1000 && !done.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<CollectStandIn.Hit> only(String path, List<CollectStandIn.Hit> hits) {
        List<CollectStandIn.Hit> found = new ArrayList<>();
        for (CollectStandIn.Hit hit : hits)
            if (hit.path.equals(path))
                found.add(hit);
        return found;
    }

    static void idleFor(int seconds) {
        // This moves only the looper's clock, running the delayed tasks due within it. No real
        // time passes, so background sends may still be on their way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The params of a GA4 request's first event. */
    static JSONObject params(CollectStandIn.Hit hit) throws Exception {
        return new JSONObject(hit.body).getJSONArray("events").getJSONObject(0).getJSONObject("params");
    }
}
