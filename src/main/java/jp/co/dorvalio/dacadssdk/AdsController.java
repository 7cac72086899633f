/*
 * Fetches the ad tag configuration for one placement and decides which ad network the host view
 * shows, reporting each choice through OnRotateListener. init sends the tag request. On success,
 * rtbDispatch may first try an RTB request, gated by a per-placement counter and a no-ad cool-down
 * kept in SharedPreferences, and otherwise falls through to dispatch. dispatch either picks one
 * network at random or starts a one-second Timer whose ticks run the Rotation state machine on the
 * UI thread. An offline tag request re-runs init when NetworkStateNotifier reports a change.
 * setListener must be called before init, because every callback path uses the listener without a
 * null check.
 */
package jp.co.dorvalio.dacadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorvalio.dacadssdk.api.ApiRequestAbstract;
import jp.co.dorvalio.dacadssdk.api.RTBRequestTask;
import jp.co.dorvalio.dacadssdk.api.TagApiRequest;
import jp.co.dorvalio.dacadssdk.models.AdNetwork;
import jp.co.dorvalio.dacadssdk.models.AdvertisementServer;
import jp.co.dorvalio.dacadssdk.models.request.TagApiParameter;
import jp.co.dorvalio.dacadssdk.models.response.Tag;

public class AdsController {
    /**
     * onRotate gives the network to load, and onVisibility follows with whether to animate showing
     * it. onTagLoadFaild reports a tag request that ended with a status other than OK or OFFLINE.
     */
    public interface OnRotateListener {
        public void onRotate(AdvertisementServer adnetwork);

        public void onVisibility(boolean animation);

        public void onTagLoadFaild();

    }

    OnRotateListener listener;


    private static final String PREFERENCE_NAME = "jp.co.dorvalio.dacadssdk.pref.adsctrl";
    private static final String PREFERENCE_KEY_COUNTER = "jp.co.dorvalio.dacadssdk.pref.adsctrl.counter";
    private static final String PREFERENCE_KEY_RECIEVE_NO_AD_INTERVAL = "jp.co.dorvalio.dacadssdk.pref.adsctrl.recieve_no_ad_interval";


    Context mContext;

    Tag response;

    AdvertisementServer currentAdNetwork;


    int mPlacementId;
    int mWidth;
    int mHeight;

    /**
     * The context must be an Activity, because getActivity casts it to reach runOnUiThread.
     */
    public AdsController(Context context, View view) {
        mContext = context;
        mView = view;
    }

    private View mView;

    public NetworkStateNotifier mNetworkNotify;
    NetworkStateNotifier.OnNetWorkStateChangeLisnter mNetworkListener;

    public void init(final int placementId, final int height, final int width) {
        mPlacementId = placementId;
        mHeight = height;
        mWidth = width;
        TagApiParameter tagParam = new TagApiParameter(placementId, height, width);
        TagApiRequest tagRequest = new TagApiRequest(tagParam, mContext);
        tagRequest.setListener(new ApiRequestAbstract.OnRequestFinishedLintener() {

            @Override
            public void requestFinished(ApiRequestAbstract result) {
                if (result.getResultStatus() == ApiRequestAbstract.Status.OK) {
                    Tag tag = ((TagApiRequest) result).getResult();
                    // An OK result whose tag is null or fails validation ends here without any
                    // listener call, and response keeps its previous value.
                    if (tag == null || !tag.validate()) {
                        return;
                    }
                    response = tag;
                    rtbDispatch();
                } else if (result.getResultStatus() == ApiRequestAbstract.Status.OFFLINE) {
                    Logger.d("Failed TAG REQUEST " + result.getResultStatus());
                    // Each offline result builds a new notifier whose callback repeats init with
                    // the same arguments, and it replaces the previous mNetworkNotify and
                    // mNetworkListener.
                    mNetworkListener = new NetworkStateNotifier.OnNetWorkStateChangeLisnter() {
                        @Override
                        public void onNetworkStateChanged() {
                            init(placementId, height, width);
                        }
                    };
                    mNetworkNotify = new NetworkStateNotifier(mNetworkListener, mContext, mView);
                    mNetworkNotify.startTimer();
                } else {
                    Logger.d("Failed TAG REQUEST " + result.getResultStatus());
            	 	listener.onTagLoadFaild();
                }
            }
        });
        tagRequest.execute();
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }


    /**
     * Runs once per timer tick on the UI thread. The Rotation built on the first tick is reused
     * for every later tick and every restart, so it keeps reading the tag it was built from.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mView == null) {
                cancelTimer();
                return;
            }
            if (rotation == null) {
                rotation = new Rotation(response);
            }

            if (rotation.start() != true) {
                cancelTimer();
            }
        }

        Rotation rotation;

        class Rotation {
            int cycleTime;
            int counter;
            int currentTag;
            int tagSize;
            int requestTime;
            boolean animationFlag;
            List<AdNetwork> adNetworks;
            Tag tag;

            public Rotation(Tag tag) {
                this.tag = tag;
                init();
            }

            public void init() {
                adNetworks = tag.getAdNetworks();
                tagSize = tag.getTags().size();
                cycleTime = tag.getCycle_time();
                requestTime = tag.getRequest_time();
                animationFlag = (tag.getAnimationFlag() == 1) ? true : false;
                counter = 0;
                currentTag = 0;
            }

            public boolean start() {
                // Stops when the view's own visibility is VISIBLE but it is not shown, for example
                // when an ancestor hides it. Returning false makes run cancel the timer.
                if ((mView.isShown() != true) && mView.getVisibility() == View.VISIBLE) {

                    return false;
                }

                if (tagSize == 0) {

                    return false;
                }

                counter++;


                Logger.d("counter:" + counter + "/" + cycleTime + " Tag:" + currentTag + "/" + (tagSize - 1));
                // Example: with cycleTime 30 and requestTime 5, tick 25 calls onRotate with the
                // current slot's network so it can load early, and tick 30 reveals it. If
                // requestTime is at least cycleTime, this never matches, because counter starts at
                // 1.
                if (cycleTime == counter + requestTime) {


                    AdNetwork adNetwork = adNetworks.get(currentTag);
                    currentAdNetwork = adNetwork;

                    listener.onRotate(adNetwork);

                }

                // After the reveal, the counter resets and the slot advances, wrapping to 0 after
                // tagSize - 1. adNetworks therefore needs at least tagSize entries.
                if (cycleTime <= counter) {
                    listener.onVisibility(animationFlag);

                    counter = 0;
                    currentTag++;
                    if (currentTag >= tagSize) {
                        currentTag = 0;
                    }
                }

                return true;
            }
        }
    };

    TimerTask mTimerTask;
    private Timer mTimer;

    /**
     * A rotate_flag other than 1 shows one random network. Otherwise the timer starts and the
     * first network is shown at once. With zero tags, it returns before any listener call, and the
     * first tick's Rotation then returns false and cancels the timer.
     */
    private void dispatch(Tag tag) {
        if (tag.getRotate_flag() != 1) {
            Logger.d("no Rotation");
            currentAdNetwork = shuffleAdNetWork();
         
        } else {
            Logger.d("rotation start");

            startTimer();

            if (response.getTags().size() == 0) {
                return;
            }

            currentAdNetwork = response.getAdNetworks().get(0);
        }
        
        
        listener.onRotate(currentAdNetwork);
        listener.onVisibility(false);
    }


    Handler mHandler = new Handler();
    Runnable mDelayRunnable = new Runnable() {

        @Override
        public void run() {
            getActivity().runOnUiThread(mRunnable);
        }
    };

    /**
     * A null body, or one containing the NoAd marker, records the no-ad time and falls back to
     * dispatch. Any other body becomes response.rtb's HTML and is shown on the UI thread.
     */
    private void rtbDispatch() {
        if (needRTB()) {
            RTBRequestTask task = new RTBRequestTask(
                    response.rtb.getRequestUrl(mPlacementId, mHeight, mWidth),
                    new RTBRequestTask.RTBRequestFinishedListener() {
                        @Override
                        public void onRequestFinished(String resultData) {
                            // htmlを取得して、次に進む
                            if (resultData != null) {
                                Logger.d("RTB Body:" + resultData);
                                if (resultData.contains("<!-- NoAd -->")) {
                                    Logger.d("RTB:NoAd");
                                    saveNoadInterval();
                                    dispatch(response);
                                } else {
                                    Logger.d("RTB:Find Ad");
                                    response.rtb.htmlStr = resultData;
                                    currentAdNetwork = response.rtb;
                                    getActivity().runOnUiThread(mRTBRunnable);
                                }

                                // In the NoAd path, dispatch may already have started the timer.
                                // Starting it again is harmless, because startTimer cancels the
                                // previous Timer and task first.
                                if (response.getRotate_flag() == 1) {
                                    Logger.d("rotation start");
                                    startTimer();
                                } else {
                                    Logger.d("no rotation");
                                }
                            } else {
                                Logger.d("RTB:Body null");
                                saveNoadInterval();
                                dispatch(response);
                            }
                        }
                    }, mContext);
            task.execute();
        } else {
            Logger.d("no RTB");
            dispatch(response);
        }
    }

    /**
     * Stores the current epoch milliseconds per placement, and needRTB measures the no-ad
     * cool-down from this time.
     */
    private void saveNoadInterval() {
        getSharedPref().edit().putLong(PREFERENCE_KEY_RECIEVE_NO_AD_INTERVAL + mPlacementId, new Date().getTime()).commit();
    }

    /**
     * Example: with rtb_ratio 3, counts 1, 4 and 7 qualify, because (count - 1) % 3 == 0. A
     * qualifying count still returns false while the time now is before the stored no-ad time plus
     * noadInterval hours. A ratio of 0 or less never advances the counter.
     */
    private boolean needRTB() {

        if (response.rtb.getRtb_ratio() > 0) {
            int count = incrementCounterByPlacementId();
            if ((count - 1) % response.rtb.getRtb_ratio() == 0) {

                long recieveDate = getSharedPref().getLong(PREFERENCE_KEY_RECIEVE_NO_AD_INTERVAL + mPlacementId, 0);

                if (0 != recieveDate) {
                    long limitTime = recieveDate + response.rtb.getNoadInterval() * 60 * 60 * 1000;
                    if (new Date().getTime() < limitTime) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    Runnable mRTBRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onRotate(response.rtb);
            listener.onVisibility(false);
        }
    };

    Runnable mVisibleGoneRunnable = new Runnable() {
        @Override
        public void run() {
            mView.setVisibility(View.GONE);
        }
    };


    /**
     * A stored value above 99999999 restarts at 0 and becomes 1 after the increment. Since 1
     * always qualifies in needRTB, the request right after a wrap is RTB-eligible.
     */
    private int incrementCounterByPlacementId() {

        int count = getSharedPref().getInt(PREFERENCE_KEY_COUNTER + mPlacementId, 0);
        if (count > 99999999) {
            count = 0;
        }
        count++;
        getSharedPref().edit().putInt(PREFERENCE_KEY_COUNTER + mPlacementId, count).commit();

        return count;

    }

    private SharedPreferences getSharedPref() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Repeats only dispatch and skips the RTB step. With rotation, ticking resumes from the kept
     * Rotation's counter and slot.
     */
    public void restartTimer() {
        if (response != null) {
            dispatch(response);
        }
    }

    /**
     * The first tick runs immediately and the rest run every 1000 ms with fixed delay. The Timer
     * thread only hands mRunnable to the UI thread, so Rotation state is touched on one thread.
     */
    public void startTimer() {
        cancelTimer();
        mTimer = new Timer(false);
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(mRunnable);
            }
        };
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    protected AdvertisementServer getCurrentAdNetwork() {
        return currentAdNetwork;
    }

    /**
     * A single tag always yields the first network. Otherwise a draw from 0 to 999 is reduced
     * modulo the list size: for example, with 3 networks, a draw of 577 gives index 577 % 3 = 1.
     */
    public AdNetwork shuffleAdNetWork() {

        if (response.getTags().size() == 1) {
            return response.getAdNetworks().get(0);
        }

        List<AdNetwork> adnetworks = response.getAdNetworks();

        if (adnetworks.size() == 1) {
            return adnetworks.get(0);
        }

        int total = adnetworks.size();
        int randnum = (new Random()).nextInt(1000) % total;
        return adnetworks.get(randnum);

    }


    public void setListener(OnRotateListener listener) {
        this.listener = listener;
    }

}
