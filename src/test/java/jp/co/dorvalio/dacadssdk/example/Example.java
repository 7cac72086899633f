/*
 * Runs ExampleActivity under Robolectric and prints what the ad view's two WebViews hold as it
 * changes. run sets the Activity up and lets watch pump the main looper for up to 11 s. It then
 * picks the visible WebView, fakes page-finished and one link click through its WebViewClient, and
 * pauses and resumes the Activity. watch returns the last printed state, so the final watch prints
 * only what changes after resume.
 */
package jp.co.dorvalio.dacadssdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs ExampleActivity for the placement -Dplacement names, against the ad server at
 * -Ddacadssdk.baseUrl (the stand-in in stubs/ by default), and does only the device's part: the
 * network is up; Robolectric's WebView renders nothing, so it fires page-finished for what the
 * shown WebView loaded and follows the link in it once; then it pauses and resumes the Activity.
 * Left out of the default test run: mvn -q test -Dtest=Example -Dplacement=1
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // The MediationView's first child is read as a frame holding two WebViews, children 0 and
        // 1, which watch and the choice below both index.
        ViewGroup frame = (ViewGroup) activity.mediationView.getChildAt(0);

        String state = watch(frame, "", 11000);
        // If child 0 isn't visible, child 1 is taken; the check after it catches the case where
        // neither is shown.
        WebView shown = (WebView) frame.getChildAt(
                frame.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
        if (shown.getVisibility() != View.VISIBLE) {
            ExampleActivity.print("no ad is shown");
            return;
        }
        // Robolectric's WebView loads nothing, so page-finished is called by hand with the
        // WebView's URL.
        shadowOf(shown).getWebViewClient().onPageFinished(shown, shown.getUrl());
        // Only the first single-quoted href in the loaded HTML is taken; double-quoted links do
        // not match.
        Matcher link = Pattern.compile("href='([^']*)'").matcher(html(shown));
        if (link.find()) {
            shadowOf(shown).getWebViewClient().shouldOverrideUrlLoading(shown, link.group(1));
            // Overriding the URL is expected to start an Activity, whose Intent action and data
            // are printed.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ExampleActivity.print("started " + intent.getAction() + " " + intent.getDataString());
        }
        ExampleActivity.print("pause");
        controller.pause();
        ExampleActivity.print("resume");
        controller.resume();
        watch(frame, state, 2000);
    }

    /** Prints each WebView's HTML whenever what they hold or which one is shown changes. */
    private static String watch(ViewGroup frame, String state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted work before the WebViews are read on each 100 ms
            // pass.
            shadowOf(frame.getContext().getMainLooper()).idle();
            StringBuilder now = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                WebView webView = (WebView) frame.getChildAt(i);
                now.append("\n  WebView").append(i + 1)
                        .append(webView.getVisibility() == View.VISIBLE ? " (shown): " : " (hidden): ")
                        .append(html(webView));
            }
            // The state is compared as one string, so a change in either WebView's HTML or
            // visibility prints both again.
            if (!now.toString().equals(state)) {
                state = now.toString();
                ExampleActivity.print("WebViews:" + state);
            }
            Thread.sleep(100);
        }
        return state;
    }

    /**
     * Gives null when nothing was loaded through loadDataWithBaseURL, which watch appends as the
     * text null.
     */
    private static String html(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null
                ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
