/*
 * Runs the SDK end to end through MediationView inside a Robolectric activity, against the local
 * ad server. A proxy listener records the name of every listener method that is called. The
 * helpers find the two WebViews in the view's first child, pick the one shown, read the HTML last
 * loaded into a WebView, and read the stored view logs. Most tests answer /tag, set the placement
 * and wait for the ad HTML before checking requests, layout, logs, clicks or lifecycle.
 */
package jp.co.dorvalio.dacadssdk;

import static jp.co.dorvalio.dacadssdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dorvalio.dacadssdk.config.SdkConfig;
import jp.co.dorvalio.dacadssdk.models.Rotate3dAnimation;
import jp.co.dorvalio.dacadssdk.models.TestMode;

/** One test a job of the SDK, each through MediationView as an app joins it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final String AD1 = "<a href='http://ad.test/one'>one</a>";
    static final String AD2 = "<a href='http://ad.test/two'>two</a>";

    @Rule
    public AdServerRule server = new AdServerRule();

    Activity activity;
    MediationView view;
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MediationView(activity, Robolectric.buildAttributeSet().build());
        // A dynamic proxy records every listener method by name and returns null for each call.
        view.setListener((MediationViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MediationViewListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // Attaching the view lets the attach and detach callbacks fire; showsPlacementAd later
        // expects a height of 50 dp instead of WRAP_CONTENT.
        activity.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    WebView webView(int i) {
        return (WebView) ((ViewGroup) view.getChildAt(0)).getChildAt(i);
    }

    WebView shown() {
        // WebView 0 counts as shown only while VISIBLE; otherwise WebView 1 is taken, whatever its
        // visibility.
        return webView(0).getVisibility() == View.VISIBLE ? webView(0) : webView(1);
    }

    static String html(WebView webView) {
        // null until something has been loaded with loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null
                ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    void showAd(String ad) {
        view.setPlacementId(7, 50, 320);
        // Waits until the view is visible and the shown WebView holds exactly the given HTML.
        waitFor(() -> view.getVisibility() == View.VISIBLE && ad.equals(html(shown())));
    }

    String cachedLogs() {
        // The same preference file and key that LogQueue stores its queue under; null means
        // nothing is queued.
        return activity.getSharedPreferences("jp.co.dorvalio.dacadssdk.pref.queuecache",
                Context.MODE_PRIVATE).getString("cache_log", null);
    }

    static void setOnline(Context context, boolean online) {
        // Online makes a connected Wi-Fi network active; offline leaves no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void showsPlacementAd() {
        server.tag(0, 0, 0, 0, AD1);
        showAd(AD1);
        assertEquals("GET /tag?placement_id=7&height=50&width=320 ", server.requests.get(0));
        // The ad HTML is loaded with the SDK's base URL, so relative links inside it resolve
        // against the ad server.
        assertEquals(SdkConfig.getBaseUrl(), shadowOf(shown()).getLastLoadDataWithBaseURL().baseUrl);
        float density = activity.getResources().getDisplayMetrics().density;
        // The placement size is in dp and is converted with the screen density: 50 dp at density 2
        // is 100 px.
        assertEquals((int) (50 * density), view.getLayoutParams().height);
        assertEquals((int) (320 * density), shown().getLayoutParams().width);
    }

    @Test
    public void rotatesAds() {
        // rotate 1 turns on both rotation and animation, so the second network follows the first
        // with a Rotate3dAnimation on the container.
        server.tag(1, 2, 1, 0, AD1, AD2);
        showAd(AD1);
        waitFor(() -> AD2.equals(html(shown())));
        // After the switch, the WebView that is not shown must be GONE.
        assertEquals(View.GONE, (shown() == webView(0) ? webView(1) : webView(0)).getVisibility());
        assertTrue(view.getChildAt(0).getAnimation() instanceof Rotate3dAnimation);
    }

    @Test
    public void showsRtbAd() {
        // rtb_ratio 1 makes the first show an RTB fetch.
        server.tag(0, 0, 0, 1, AD1);
        server.answer("/rtb", 200, "<p>rtb</p>");
        showAd("<p>rtb</p>");
        // The RTB request comes second, after the tag request, and carries the same placement and
        // size query.
        assertEquals("GET /rtb?placement_id=7&height=50&width=320 ", server.requests.get(1));
    }

    @Test
    public void failedTagRequestIsReported() {
        // No /tag answer is set, so the server replies 404; the listener must hear
        // onLoadFailedMediation while the view stays GONE.
        view.setPlacementId(7, 50, 320);
        waitFor(() -> calls.contains("onLoadFailedMediation"));
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void offlineTagRequestRunsAgainWhenOnline() {
        server.tag(0, 0, 0, 0, AD1);
        // Going offline before setPlacementId makes the controller wait for connectivity and not
        // request the tag.
        setOnline(activity, false);
        view.setPlacementId(7, 50, 320);
        AdsController controller =
                (AdsController) AdServerRule.field(MediationView.class, view, "mAdsController");
        // Waits until the controller's network notifier exists with stateCache set, and then
        // checks that no request went out while offline.
        waitFor(() -> controller.mNetworkNotify != null && controller.mNetworkNotify.stateCache);
        assertTrue(server.requests.isEmpty());
        // Going online must let the waiting tag request run and the ad appear.
        setOnline(activity, true);
        waitFor(() -> AD1.equals(html(shown())) && view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void shownPageIsLoggedAsView() throws Exception {
        server.tag(0, 0, 0, 0, AD1);
        showAd(AD1);
        // Two page loads of the same network in the same placement merge into one stored log with
        // count 2.
        shadowOf(shown()).getWebViewClient().onPageFinished(shown(), "about:blank");
        shadowOf(shown()).getWebViewClient().onPageFinished(shown(), "about:blank");
        JSONArray logs = new JSONArray(cachedLogs());
        assertEquals(1, logs.length());
        // The date is copied from the stored log because the test does not fix its value.
        assertEquals("{\"placement_id\":7,\"adnw_id\":1,\"lineitem_id\":10,\"pub_id\":3,"
                + "\"site_id\":4,\"width\":320,\"height\":50,\"date\":\""
                + logs.getJSONObject(0).getString("date") + "\",\"count\":2}",
                logs.getJSONObject(0).toString());
    }

    @Test
    public void pauseSendsViewLogs() {
        server.tag(0, 0, 0, 0, AD1);
        server.answer("/log", 200, "");
        showAd(AD1);
        shadowOf(shown()).getWebViewClient().onPageFinished(shown(), "about:blank");
        // Pausing sends the queued view logs, and the stored queue clears once /log answers 200.
        view.onPause();
        waitFor(() -> cachedLogs() == null);
        // Request 0 is the tag request; request 1 is the log POST.
        String post = server.requests.get(1);
        assertTrue(post, post.startsWith("POST /log [{\"placement_id\":7,\"adnw_id\":1,"));
    }

    @Test
    public void clickIsLoggedAndOpened() {
        server.tag(0, 0, 0, 0, AD1);
        showAd(AD1);
        // true means the WebView does not load the link itself; the SDK opens it as an ACTION_VIEW
        // activity instead.
        assertTrue(shadowOf(shown()).getWebViewClient()
                .shouldOverrideUrlLoading(shown(), "http://ad.test/one"));
        assertTrue(calls.contains("onClickedMediationView"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ad.test/one", intent.getDataString());
        // The click log arrives after the click returns, so the test waits for the second request.
        waitFor(() -> server.requests.size() == 2);
        assertTrue(server.requests.get(1).startsWith(
                "POST /click {\"placement_id\":7,\"adnw_id\":1,\"lineitem_id\":10,"));
        // a link that no installed app opens
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, no activity resolves "unknown:ad", and the link must still be
        // reported as handled.
        assertTrue(shadowOf(shown()).getWebViewClient()
                .shouldOverrideUrlLoading(shown(), "unknown:ad"));
    }

    @Test
    public void pauseStopsRotationAndResumeRestartsIt() throws Exception {
        server.tag(1, 1, 0, 0, AD1, AD2);
        showAd(AD1);
        waitFor(() -> shown() == webView(1)); // the first tick shows AD1 again, in WebView2
        WebView paused = shown();
        view.onPause();
        // For about two seconds of idling the looper, the shown WebView must not change while
        // paused.
        for (int i = 0; i < 20; i++) {
            shadowOf(activity.getMainLooper()).idle();
            assertSame(paused, shown());
            Thread.sleep(100);
        }
        // After resume, rotation must go on to AD2 without a second tag request.
        view.onResume();
        waitFor(() -> AD2.equals(html(shown())));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /tag")).count());
    }

    @Test
    public void pauseStopsNetworkWait() {
        setOnline(activity, false);
        view.setPlacementId(7, 50, 320);
        AdsController controller =
                (AdsController) AdServerRule.field(MediationView.class, view, "mAdsController");
        // Pausing while offline must stop the network wait, which shows as startFlg turning false.
        waitFor(() -> controller.mNetworkNotify != null && controller.mNetworkNotify.startFlg);
        view.onPause();
        assertTrue(!controller.mNetworkNotify.startFlg);
    }

    @Test
    public void listenerHearsAttachDetachAndLoad() {
        server.tag(0, 0, 0, 0, AD1);
        showAd(AD1);
        // onPageFinished gives onMediationViewLoadAd, and removing the view from its parent gives
        // the two dismiss callbacks, in that order.
        shadowOf(shown()).getWebViewClient().onPageFinished(shown(), "about:blank");
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(Arrays.asList("onPrepareToShowMediationView", "onShowMediationView",
                "onMediationViewLoadAd", "onPrepareToDismissMediationView",
                "onDismissMediationView"), calls);
    }

    @Test
    public void testModeReplacesResponses() {
        // The server's empty result would show nothing, so the test passes only if the TestMode
        // response replaces it.
        server.answer("/tag", 200, "{\"result\":{}}");
        TestMode.setMode(true);
        TestMode.setResponse("{\"result\":{\"placement_id\":\"7\",\"pub_id\":3,\"site_id\":4,"
                + "\"width\":320,\"height\":50,\"tags\":[{\"lineitem_id\":1,\"adnw_id\":1,"
                + "\"ratio\":1,\"ad_tag\":\"test ad\"}],\"rtb\":{}}}");
        showAd("test ad");
    }

    @Test
    public void debugLogUsesSdkNameOrSetTag() {
        // Logs written before setTag go under the SDK name and logs written after it go under
        // "app"; the tag is set back to null at the end.
        Logger.d("first");
        Logger.setTag("app");
        Logger.d("second");
        Logger.setTag(null);
        assertEquals("first", ShadowLog.getLogsForTag(SdkConfig.getSdkName()).get(0).msg);
        assertEquals("second", ShadowLog.getLogsForTag("app").get(0).msg);
    }
}
