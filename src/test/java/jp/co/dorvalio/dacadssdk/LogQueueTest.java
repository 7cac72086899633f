/*
 * Drives LogQueue directly against the local server and checks the queue it persists. stored reads
 * the raw preference value, and counts renders it as "placement/adnw x count" entries. send
 * answers /log with a status, starts a send, adds logs while it runs, and waits until the static
 * sending flag clears.
 */
package jp.co.dorvalio.dacadssdk;

import static jp.co.dorvalio.dacadssdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dorvalio.dacadssdk.models.AdNetwork;
import jp.co.dorvalio.dacadssdk.models.ViewLog;

/** LogQueue's merging, its store across restarts, and what each answer to a send clears. */
@RunWith(RobolectricTestRunner.class)
public class LogQueueTest {
    @Rule
    public AdServerRule server = new AdServerRule();

    final Context context = RuntimeEnvironment.getApplication();

    static ViewLog log(int placementId, int adnwId) {
        AdNetwork adnw = new AdNetwork("ad");
        adnw.setAdnwId(adnwId);
        // Only the placement and the network vary, and every log carries the same fixed date.
        return new ViewLog(adnw, placementId, 3, 4, 320, 50, "2026-01-01 00:00:00");
    }

    String stored() {
        return context.getSharedPreferences("jp.co.dorvalio.dacadssdk.pref.queuecache",
                Context.MODE_PRIVATE).getString("cache_log", null);
    }

    String counts() throws Exception {
        JSONArray logs = new JSONArray(stored());
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < logs.length(); i++) {
            counts.append(logs.getJSONObject(i).getInt("placement_id")).append('/')
                    .append(logs.getJSONObject(i).getInt("adnw_id")).append('x')
                    .append(logs.getJSONObject(i).getInt("count")).append(' ');
        }
        return counts.toString().trim();
    }

    void send(int code, ViewLog... addedInFlight) {
        server.answer("/log", code, "");
        LogQueue.getInstance(context).sendLog();
        for (ViewLog log : addedInFlight) {
            // These are added right after sendLog starts, so they arrive while the send is still
            // in flight.
            LogQueue.getInstance(context).addRequest(log);
        }
        waitFor(() -> !(boolean) AdServerRule.field(LogQueue.class, null, "sIsSending"));
    }

    @Test
    public void mergesByPlacementAndNetwork() throws Exception {
        LogQueue queue = LogQueue.getInstance(context);
        queue.addRequest(log(7, 1));
        queue.addRequest(log(7, 2));
        queue.addRequest(log(7, 1));
        queue.addRequest(log(8, 1));
        // Logs with the same placement and network merge and keep their first-seen order; a
        // different placement or network makes a new entry.
        assertEquals("7/1x2 7/2x1 8/1x1", counts());
    }

    @Test
    public void keptAcrossRestart() throws Exception {
        LogQueue.getInstance(context).addRequest(log(7, 1));
        // Dropping the singleton acts as a restart: the new instance reads the stored queue back
        // and merges into it.
        AdServerRule.setStatic(LogQueue.class, "sInstance", null);
        LogQueue.getInstance(context).addRequest(log(7, 1));
        assertEquals("7/1x2", counts());
    }

    @Test
    public void sendClearsWhatTheAnswerAllows() throws Exception {
        LogQueue queue = LogQueue.getInstance(context);
        queue.addRequest(log(7, 1));
        // A 500 keeps the log for a later send.
        send(500);
        assertEquals("7/1x1", counts());
        // A 400 drops the whole queue.
        send(400);
        assertNull(stored());
        queue.addRequest(log(7, 1));
        assertEquals("7/1x2", counts());
        // 7/1x2 is sent, and 7/1 and 8/1 added meanwhile make 7/1x3 and 8/1x1; the 200 subtracts
        // the 2 that were sent, leaving 7/1x1 8/1x1.
        send(200, log(7, 1), log(8, 1));
        assertEquals("7/1x1 8/1x1", counts());
        // Sending the rest with 200 brings every count to zero and removes the stored value.
        send(200);
        assertNull(stored());
        queue.addRequest(log(7, 1));
        assertEquals("7/1x1", counts());
        // Four /log posts (500, 400 and two 200s); addRequest alone sends nothing.
        assertEquals(4, server.requests.size());
    }
}
