package com.tornelor.fast.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tornelor.fast.stubs.CollectStandIn;
import com.tornelor.fast.stubs.TrackerPageStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric against the stand-ins and prints what reached the
 * collection endpoints: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        CollectStandIn.start();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Prints null when no WebView in the content shows the tracker page.
        System.out.println("tracker page client id: " + TrackerPageStandIn.play(controller.get()));
        // A minute of the module's clock, with time for each answer to come back between steps.
        for (int second = 0; second < 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep lets the background sends reach the server and post their answers
            // before the next second of looper time runs.
            Thread.sleep(50);
        }
        // Destroy reaches onDestroy, which takes the WebView out before the hits are printed.
        controller.pause().stop().destroy();
        for (CollectStandIn.Hit hit : CollectStandIn.hits())
            System.out.println(hit);
    }
}
