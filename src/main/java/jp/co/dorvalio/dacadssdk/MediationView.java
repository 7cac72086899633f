/*
 * Shows mediated ads in a double-buffered pair of WebViews driven by AdsController callbacks.
 * onRotate loads the next ad's HTML into whichever WebView is hidden, and onVisibility then swaps
 * the two, optionally spinning the container in 3D. Any navigation inside an ad is caught by
 * shouldOverrideUrlLoading, logged through ClickApiRequest and opened in an external activity. A
 * finished page load queues a ViewLog when the view is on screen. setPlacementId should come
 * first, since its dp sizes feed layout and every log, and the host activity forwards onPause and
 * onResume to stop and restart the controller timer.
 */
package jp.co.dorvalio.dacadssdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.dorvalio.dacadssdk.api.ApiRequestAbstract;
import jp.co.dorvalio.dacadssdk.api.ClickApiRequest;
import jp.co.dorvalio.dacadssdk.config.SdkConfig;
import jp.co.dorvalio.dacadssdk.models.AdvertisementServer;
import jp.co.dorvalio.dacadssdk.models.ClickLog;
import jp.co.dorvalio.dacadssdk.models.Rotate3dAnimation;
import jp.co.dorvalio.dacadssdk.models.ViewLog;
import jp.co.dorvalio.dacadssdk.models.request.ClickApiParameter;
import jp.co.dorvalio.dacadssdk.models.response.Tag;

public class MediationView extends FrameLayout implements AdsController.OnRotateListener {

	private WebView mWebView1;
	private WebView mWebView2;
	private int mCurrentPlacementId;
	private AdvertisementServer mServer;
	private MediationViewListener mListener;
	private int mWidth;
	private int mHeight;
	/**
	 * Built in the field initializer, which runs after the FrameLayout constructor, so
	 * getContext() already returns the context here.
	 */
	private AdsController mAdsController = new AdsController(getContext(), this);
	private FrameLayout frameLayout;
	// 現在表示中のWebViewが1枚目かどうか
	private boolean isVisibleWebView1;

	public MediationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAdsController.setListener(this);
		initViews();
	}

	public MediationView(Context context) {
		super(context);
		mAdsController.setListener(this);
		initViews();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		// The whole view stays GONE until the first onVisibility, so nothing shows before an ad
		// has been loaded.
		setVisibility(View.GONE);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(layoutParams);
		frameLayout.setVisibility(View.GONE);
		mWebView1 = createWebView();
		frameLayout.addView(mWebView1);
		mWebView2 = createWebView();
		frameLayout.addView(mWebView2);
		addView(frameLayout);
		// Starting false makes the first onRotate load into mWebView1 and the first onVisibility
		// reveal it and set the flag to true; the next pair then uses mWebView2, and so on
		// alternately.
		isVisibleWebView1 = false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		WebView webView = new WebView(getContext());
		webView.setVisibility(View.GONE);
		// Transparent, so the container shows through until the ad paints.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setUserAgentString(
				ApiRequestAbstract.getUserAgent(getContext().getResources()
						.getConfiguration().locale, getContext()));
		webView.getSettings().setJavaScriptEnabled(true);
		// The older overlay scrollbar call is made only below Android M; setScrollBarStyle below
		// applies on every version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			webView.setVerticalScrollbarOverlay(true);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.d("onPageFinished:" + url);
				// Fires for either WebView, including the hidden one being preloaded, so the
				// listener hears of a load before the swap shows it.
				if (mListener != null) {
					mListener.onMediationViewLoadAd();
				}

				// A view log is queued only when this view and all its ancestors are visible and
				// an ad has arrived; pub and site ids come from the controller's current tag
				// response, and sizes are in dp.
				if (isShown() && null != mServer) {
					Logger.d("ADD LOG QUEUE");
					Tag tag = mAdsController.response;
					String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.ENGLISH).format(Calendar.getInstance()
							.getTime());

					LogQueue.getInstance(getContext()).addRequest(
							new ViewLog(mServer, mCurrentPlacementId, tag
									.getPub_id(), tag.getSite_id(),
									mWidth, mHeight, dt));

				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation an ad attempts counts as a click: it is reported to the
				// listener, logged only when the controller has a current ad network, and the link
				// is opened either way.
				if (mListener != null) {
					mListener.onClickedMediationView();
				}
				if (mAdsController.getCurrentAdNetwork() != null) {
					String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.ENGLISH).format(Calendar.getInstance()
							.getTime());
					Tag tag = mAdsController.response;
					ClickApiParameter clickParam = new ClickApiParameter(
							new ClickLog(mAdsController.getCurrentAdNetwork(),
									mWidth, mHeight, mCurrentPlacementId, tag.getPub_id(), tag.getSite_id(), dt));
					ClickApiRequest request = new ClickApiRequest(clickParam,
							getContext());
					request.setListener(new ApiRequestAbstract.OnRequestFinishedLintener() {

						@Override
						public void requestFinished(ApiRequestAbstract result) {

						}
					});
					request.execute();
				}
				// The URL goes to an external app with the BROWSABLE category, and returning true
				// keeps the WebView itself on the ad page.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No installed app opens the link; the tap opens nothing.
					e.printStackTrace();
				}
				return true;
			}

		};

		webView.setWebViewClient(client);
		WebChromeClient chromeClient = new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Logger.d("JS_CONSOLE_MESSAGE:" + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

		};
		webView.setWebChromeClient(chromeClient);

		return webView;
	}

	/**
	 * Width and height are in dp; setGravity converts them to pixels for the container, and they
	 * go unchanged into every view and click log.
	 */
	public void setPlacementId(int placementId, int height, int width) {
		mWidth = width;
		mHeight = height;

		mCurrentPlacementId = placementId;
		mAdsController.init(placementId, height, width);
	}

	public void setListener(MediationViewListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		// The listener hears prepare before and show after the superclass attaches the view;
		// detaching follows the same order.
		if (mListener != null) {
			mListener.onPrepareToShowMediationView();
		}
		super.onAttachedToWindow();
		if (mListener != null) {
			mListener.onShowMediationView();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		if (mListener != null) {
			mListener.onPrepareToDismissMediationView();
		}
		super.onDetachedFromWindow();
		if (mListener != null) {
			mListener.onDismissMediationView();
		}
	}

	/*
	 * @see
	 * jp.co.dorvalio.dacadssdk.AdsController.OnRotateListener#onRotate(jp.co.dorvalio
	 * .dacadssdk.models.AdvertisementServer)
	 */
	@Override
	public void onRotate(AdvertisementServer server) {
		Logger.d("onRotate");
		// Offline, the whole view is hidden and mServer keeps its previous value, so neither
		// WebView is reloaded.
		if (ApiRequestAbstract.isOffline(getContext())) {
			setVisibility(View.GONE);
			return;
		}

		Logger.d(server.htmlStr);
		mServer = server;

		// 非表示側のWebViewに次の広告を読み込む
		if (isVisibleWebView1) {
			loadWebView(mWebView2);
		} else {
			loadWebView(mWebView1);
		}
	}

	public void loadWebView(WebView webView) {
		// Passing the SDK base URL gives the ad HTML an origin against which its relative links
		// and scripts resolve.
		webView.loadDataWithBaseURL(SdkConfig.getBaseUrl(), mServer.htmlStr,
				"text/html", "UTF-8", null);
	}

	/*
	 * @see jp.co.dorvalio.dacadssdk.AdsController.OnRotateListener#onVisibility(boolean)
	 */
	@Override
	public void onVisibility(boolean isAnimation) {
		Logger.d("onVisibility isAnimation:" + isAnimation);
		setVisibility(View.VISIBLE);
		frameLayout.setVisibility(View.VISIBLE);

		// Reveals the WebView that onRotate just filled and hides the other; flipping the flag
		// points the next onRotate at the now hidden one.
		if (isVisibleWebView1) {
			setGravity(mWebView2, android.view.Gravity.CENTER);
			mWebView2.setVisibility(View.VISIBLE);
			mWebView1.setVisibility(View.GONE);
			isVisibleWebView1 = false;
		} else {
			setGravity(mWebView1, android.view.Gravity.CENTER);
			mWebView1.setVisibility(View.VISIBLE);
			mWebView2.setVisibility(View.GONE);
			isVisibleWebView1 = true;
		}
		if (isAnimation) {
			startAnimation(0.0f, 360.0f);
		}
	}

	private void setGravity(WebView webView, int gravity) {
		// Edits existing layout params in place, so this view, the container and the WebView must
		// already have them; the outer view spans full width, while the container and WebView are
		// exactly mWidth by mHeight dp, centered.
		getLayoutParams().height = dipToPix(mHeight);
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		LayoutParams frameLayoutParams = (LayoutParams) frameLayout.getLayoutParams();
		frameLayoutParams.width = dipToPix(mWidth);
		frameLayoutParams.height = dipToPix(mHeight);
		frameLayoutParams.gravity = gravity;
		LayoutParams wvLayoutParams = (LayoutParams) webView.getLayoutParams();
		wvLayoutParams.width = dipToPix(mWidth);
		wvLayoutParams.height = dipToPix(mHeight);
		wvLayoutParams.gravity = gravity;
	}

	private int dipToPix(int dip) {
		// Truncates toward zero: 50 dp at density 2.0 gives 100 px, and 25 dp at density 1.5 gives
		// 37.5, stored as 37 px.
		return (int) (dip * getContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * <br>
	 * サスペンド時に呼び出すメソッドです。<br>
	 * アクティビティのライフサイクルメソッドにフックしてください。
	 */
	public void onPause() {
		// Pending logs are flushed before the controller timer stops; the network watcher is
		// cancelled only if its startFlg shows it running.
		LogQueue.getInstance(getContext()).sendLog();
		mAdsController.cancelTimer();
		if (mAdsController.mNetworkNotify != null
				&& mAdsController.mNetworkNotify.startFlg) {
			mAdsController.mNetworkNotify.cancelTimer();
		}
	}

	/**
	 * <br>
	 * サスペンドからの復帰時に呼び出すメソッドです。<br>
	 * アクティビティのライフサイクルメソッドにフックしてください。
	 */
	public void onResume() {
		// Restarts the controller timer that onPause cancelled.
		mAdsController.restartTimer();
	}

	/**
	 * <br>
	 * タグリクエストで失敗した場合に呼ばれるコールバックです。<br>
	 */
	@Override
	public void onTagLoadFaild() {
		// A failed tag request is only forwarded to the listener; the view's visibility is left as
		// it was.
		if (mListener != null) {
			mListener.onLoadFailedMediation();
		}
	}

	private void startAnimation(float start, float end) {
		if (frameLayout == null) {
			return;
		}
		// スタートアニメーションに指定された角度から終了アニメーションに指定された角度へアニメーションさせる場合
		float centerX = frameLayout.getWidth() / 2;
		// Both centers use integer division before becoming floats, so a 321 px wide container
		// pivots at 160; an unlaid-out container gives 0 and pivots on its corner.
		float centerY = frameLayout.getHeight() / 2;

		Logger.d("X:" + centerX + " Y:" + centerY);
		// 3Dアニメーションの作成
		Rotate3dAnimation rotation3dAnimation = new Rotate3dAnimation(start,
				end, centerX, centerY, 0.0f, true, true);
		// アニメーションの持続時間を設定
		rotation3dAnimation.setDuration(1000L);
		// アニメーション後の状態を保持する
		rotation3dAnimation.setFillAfter(true);
		// アニメーションの開始
		frameLayout.startAnimation(rotation3dAnimation);
	}
}
