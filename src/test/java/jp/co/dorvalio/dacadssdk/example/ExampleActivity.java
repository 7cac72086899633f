/*
 * Hosts one MediationView in a FrameLayout, logs each listener callback through print, and passes
 * pause and resume on to it. onCreate creates the view and sets its listener before
 * setPlacementId. Example reaches the view's WebViews through the package-visible mediationView
 * field.
 */
package jp.co.dorvalio.dacadssdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dorvalio.dacadssdk.MediationView;
import jp.co.dorvalio.dacadssdk.MediationViewListener;

/**
 * How an app uses the SDK: a MediationView in its layout, a listener, a placement shown at
 * 320x50 dip, and the Activity's pause and resume handed on to the view.
 */
public class ExampleActivity extends Activity {
    MediationView mediationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        // A null AttributeSet builds the view in code; it is added matching the parent's width and
        // wrapping its height.
        mediationView = new MediationView(this, null);
        layout.addView(mediationView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        mediationView.setListener(new MediationViewListener() {
            public void onPrepareToShowMediationView() { print("onPrepareToShowMediationView"); }
            public void onShowMediationView() { print("onShowMediationView"); }
            public void onPrepareToDismissMediationView() { print("onPrepareToDismissMediationView"); }
            public void onDismissMediationView() { print("onDismissMediationView"); }
            public void onMediationViewLoadAd() { print("onMediationViewLoadAd"); }
            public void onClickedMediationView() { print("onClickedMediationView"); }
            public void onLoadFailedMediation() { print("onLoadFailedMediation"); }
        });
        // Integer.getInteger reads the system property placement and falls back to 1 when it is
        // absent or not a number; 50 and 320 are passed in that order, as ApiRequestTest's
        // TagApiParameter does.
        mediationView.setPlacementId(Integer.getInteger("placement", 1), 50, 320);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is told only after the Activity's own onPause or onResume has run.
        mediationView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mediationView.onResume();
    }

    static void print(String line) {
        // The prefix sets these lines apart from other test output.
        System.out.println("[example] " + line);
    }
}
