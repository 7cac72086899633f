/*
 * Drives a NetworkStateNotifier through simulated connection changes and counts how often its
 * callback runs, with a GONE view handed in beside it. The timer is started first.
 * JobsTest.setOnline then flips the connection, while waitFor polls the notifier's stateCache and
 * the counter.
 */
package jp.co.dorvalio.dacadssdk;

import static jp.co.dorvalio.dacadssdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** NetworkStateNotifier fires once, and only when offline turns to online. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateNotifierTest {

    @Test
    public void firesOnceOnlyOnOfflineToOnline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        view.setVisibility(View.GONE);
        AtomicInteger fired = new AtomicInteger();
        NetworkStateNotifier notifier = new NetworkStateNotifier(fired::incrementAndGet, context, view);
        notifier.startTimer();
        // Sleeping 1.5 s while still online checks that starting the timer alone fires nothing.
        Thread.sleep(1500);
        assertEquals(0, fired.get());

        JobsTest.setOnline(context, false);
        // The test goes online only after stateCache reads true, so the offline step is seen
        // before the switch back.
        waitFor(() -> notifier.stateCache);
        JobsTest.setOnline(context, true);
        waitFor(() -> fired.get() == 1);

        // A second offline-to-online cycle, each step given 1.5 s, must leave the count at 1, so
        // the callback fires only once.
        JobsTest.setOnline(context, false);
        Thread.sleep(1500);
        JobsTest.setOnline(context, true);
        Thread.sleep(1500);
        assertEquals(1, fired.get());
    }
}
