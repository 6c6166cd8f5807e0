package com.tornelor.fast.example;

import android.app.Activity;
import android.os.Bundle;

import com.tornelor.fast.analytics.AnalyticsFacade;
import com.tornelor.fast.analytics.GtagAnalytics;
import com.tornelor.fast.utils.StaticHelper;

/**
 * What a game using the module does: set it up, load the tracker page, report its events, and hand
 * the activity's life cycle to GtagAnalytics.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup comes first, because until StaticHelper has the context and has read
        // fast.properties every setting reads as absent.
        StaticHelper.setup(this);
        GtagAnalytics.getInstance().loadGtag(this);
        AnalyticsFacade.sendSessionStart(this);
        AnalyticsFacade.sendScreenView(this);
        AnalyticsFacade.sendGameStart(this);
        AnalyticsFacade.sendGetMoreGames(this, "openPage", "more_games");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GtagAnalyticsTest shows pause storing the events still waiting and resume sending them,
        // so the two calls must stay paired.
        GtagAnalytics.getInstance().pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GtagAnalytics.getInstance().resume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GtagAnalytics.getInstance().destroyWebView(this);
    }
}
