/*
 * Polls connectivity once a second on a Timer thread and notifies its listener once, when it sees
 * the network return after an offline poll, then stops itself. startFlg tells callers such as
 * MediationView.onPause whether polling is running, and the listener runs on the timer thread, not
 * the UI thread.
 */
package jp.co.dorvalio.dacadssdk;

import android.content.Context;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dorvalio.dacadssdk.api.ApiRequestAbstract;

public class NetworkStateNotifier {
	Context mContext;
	TimerTask mTimerTask;
	OnNetWorkStateChangeLisnter mListener;
	View mView;

	public NetworkStateNotifier(OnNetWorkStateChangeLisnter listener,
			Context context, View view) {
		mListener = listener;
		mContext = context;
		mView = view;
	}

	public synchronized void cancelTimer() {
		startFlg = false;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	boolean startFlg = false;
	boolean stateCache = false;
	private Timer mTimer;

	public synchronized void startTimer() {
		cancelTimer();
		startFlg = true;
		mTimer = new Timer(false);

		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if(!mView.isShown() && mView.getVisibility() == View.VISIBLE){
					cancelTimer();
					return;
				}
				boolean offline = ApiRequestAbstract.isOffline(mContext);
				// stateCache starts false, so being online from the start never fires; an offline
				// poll followed by an online one does.
				if (stateCache && !offline) {
					cancelTimer();
					if (mListener != null) {
						mListener.onNetworkStateChanged();
					}
				}
				stateCache = offline;
			}
		};

		mTimer.schedule(mTimerTask, 0, 1000);

	}

	interface OnNetWorkStateChangeLisnter {
		public void onNetworkStateChanged();
	}
}
