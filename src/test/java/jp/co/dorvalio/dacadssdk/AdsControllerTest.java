/*
 * Drives AdsController directly on a hidden View, with a listener that records every callback as
 * text, and then compares the recorded list. The RTB and invalid-tag tests go through the local
 * server. The rotation test sets the parsed tag itself and runs the rotation runnable one tick at
 * a time.
 */
package jp.co.dorvalio.dacadssdk;

import static jp.co.dorvalio.dacadssdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dorvalio.dacadssdk.models.AdvertisementServer;
import jp.co.dorvalio.dacadssdk.models.response.Tag;

/** The RTB turn, the rotation ticks and the invalid tag, as AdsController reports them. */
@RunWith(RobolectricTestRunner.class)
public class AdsControllerTest {
    @Rule
    public AdServerRule server = new AdServerRule();

    View view;
    AdsController controller;
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity);
        view.setVisibility(View.GONE);
        controller = new AdsController(activity, view);
        controller.setListener(new AdsController.OnRotateListener() {
            public void onRotate(AdvertisementServer adnetwork) {
                events.add("rotate " + adnetwork.getAdnwId());
            }

            public void onVisibility(boolean animation) {
                events.add("visible " + animation);
            }

            public void onTagLoadFaild() {
                events.add("failed");
            }
        });
    }

    long rtbRequests() {
        // Counts RTB fetches among the recorded requests by their "GET /rtb" prefix.
        return server.requests.stream().filter(r -> r.startsWith("GET /rtb")).count();
    }

    /**
     * Each successful init adds one rotate event and one visible event, so the expected total
     * grows by two per call.
     */
    void init(int expectedEvents) {
        controller.init(7, 50, 320);
        waitFor(() -> events.size() == expectedEvents);
    }

    @Test
    public void rtbRunsOnCallsOneAndOnePlusRatio() {
        server.tag(0, 0, 0, 2, "<p>ad</p>");
        server.answer("/rtb", 200, "<p>rtb</p>");
        // With rtb_ratio 2, call 1 fetches RTB (rotate 99), call 2 shows network 1 with no RTB
        // request, and call 3 fetches RTB again.
        init(2);
        init(4);
        assertEquals(1, rtbRequests());
        init(6);
        assertEquals(2, rtbRequests());
        assertEquals(Arrays.asList("rotate 99", "visible false", "rotate 1", "visible false",
                "rotate 99", "visible false"), events);
    }

    @Test
    public void noAdFallsBackAndSkipsRtbWithinInterval() {
        server.tag(0, 0, 0, 1, "<p>ad</p>");
        // A body holding the NoAd marker makes the controller show network 1 instead, and within
        // noad_interval the second call makes no RTB request.
        server.answer("/rtb", 200, "<html><!-- NoAd --></html>");
        init(2);
        init(4);
        assertEquals(1, rtbRequests());
        assertEquals(Arrays.asList("rotate 1", "visible false", "rotate 1", "visible false"),
                events);
    }

    @Test
    public void invalidTagShowsNothingAndCallsNothing() throws Exception {
        // A tag with no networks and no sizes: the test expects neither a show nor onTagLoadFaild.
        server.answer("/tag", 200, "{\"result\":{\"placement_id\":\"7\",\"pub_id\":0}}");
        controller.init(7, 50, 320);
        waitFor(() -> server.requests.size() == 1);
        // Gives any late callback time to be posted, and waitFor(() -> true) idles the looper once
        // so that such a callback would run before the check.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(events.isEmpty());
    }

    @Test
    public void rotationTicksLoadShowAndWrap() {
        // Only cycle_time, request_time, animation_flag and two networks are set, and no server is
        // involved.
        controller.response = new Gson().fromJson("{\"cycle_time\":3,\"request_time\":1,"
                + "\"animation_flag\":1,\"tags\":[{\"lineitem_id\":1,\"adnw_id\":1,\"ratio\":1,"
                + "\"ad_tag\":\"a\"},{\"lineitem_id\":2,\"adnw_id\":2,\"ratio\":1,"
                + "\"ad_tag\":\"b\"}]}", Tag.class);
        for (int tick = 1; tick <= 8; tick++) {
            events.add("tick " + tick);
            controller.mRunnable.run();
        }
        // With request_time 1 and cycle_time 3, ticks 2, 5 and 8 load a network and ticks 3 and 6
        // show it animated, so the networks wrap from 2 back to 1.
        assertEquals(Arrays.asList("tick 1", "tick 2", "rotate 1", "tick 3", "visible true",
                "tick 4", "tick 5", "rotate 2", "tick 6", "visible true", "tick 7", "tick 8",
                "rotate 1"), events);
    }
}
