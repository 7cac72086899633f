/*
 * Buffers ad view logs keyed by placement and ad network, and persists them as a JSON array in
 * SharedPreferences so counts survive restarts, then uploads them in one request. getInstance must
 * run first, because it sets the static context and loads the stored list, and the singleton keeps
 * the first context passed. addRequest folds each view into the list and saves it. sendLog reads
 * the stored JSON, merges duplicates, and keeps what it sent in sSendingLogs for mDefaultListener
 * to reconcile. sIsSending lets only one upload run at a time.
 */
package jp.co.dorvalio.dacadssdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.dorvalio.dacadssdk.api.ApiRequestAbstract;
import jp.co.dorvalio.dacadssdk.api.LogApiRequest;
import jp.co.dorvalio.dacadssdk.models.ViewLog;
import jp.co.dorvalio.dacadssdk.models.request.LogApiParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogQueue {
	private static LogQueue sInstance;
	private static Context sContext;
	private static List<ViewLog> loglist;
	private static final String PREFERENCE_NAME = "jp.co.dorvalio.dacadssdk.pref.queuecache";
	private static final String PREFERENCE_KEY_NAME = "cache_log";
	private static boolean sIsSending = false;
	private static ViewLog[] sSendingLogs;

	private LogQueue() {

	}

	public static LogQueue getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LogQueue();
			sContext = context;
			loglist = getLoglist();
		}
		return sInstance;
	}

	/**
	 * If the stored JSON is malformed partway, entries parsed before the exception are kept and
	 * the rest are dropped.
	 */
	private static List<ViewLog> getLoglist() {
		List<ViewLog> ls = new ArrayList<ViewLog>();
		String currentRequestCache = getRequestCachePref().getString(
				PREFERENCE_KEY_NAME, null);
		if (currentRequestCache != null) {
			try {
				JSONArray jArr = new JSONArray(currentRequestCache);

				for (int i = 0; i < jArr.length(); i++) {
					ls.add(new ViewLog((JSONObject) jArr.get(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ls;
	}

	public synchronized void addRequest(ViewLog viewlog) {
		boolean mergeFlg = false;
		// There is no break, so a view merges into every entry with the same placement and network
		// id, and it is appended only if none matched.
		for (ViewLog v : loglist) {
			if (v.getPlacementId() == viewlog.getPlacementId()
					&& v.getAdnwId() == viewlog.getAdnwId()) {
				v.merge(v, viewlog);
				mergeFlg = true;
			}
		}
		if (mergeFlg != true) {
			loglist.add(viewlog);
		}
		save();
	}

	/**
	 * Builds the payload from storage rather than from loglist, so it sends what save last wrote.
	 */
	public void sendLog() {
		if (sIsSending == true) {
			return;
		}
		Logger.d("SEND LOG");
		sIsSending = true;
		String currentRequestCache = getRequestCachePref().getString(
				PREFERENCE_KEY_NAME, null);

		if (currentRequestCache == null) {
			sIsSending = false;
			return;
		}
		try {
			JSONArray jArr = new JSONArray(currentRequestCache);
			ViewLog[] logs = new ViewLog[jArr.length()];
			for (int i = 0; i < jArr.length(); i++) {
				logs[i] = new ViewLog((JSONObject) jArr.get(i));
			}
			List<ViewLog> mergedloglist = mergeLogs(logs);
			ViewLog[] margedLogs = new ViewLog[mergedloglist.size()];
			for (int i = 0; i < mergedloglist.size(); i++) {
				margedLogs[i] = mergedloglist.get(i);
			}
			sSendingLogs = margedLogs;
			doRequest(margedLogs, mDefaultListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: inputs (p1,a1), (p2,a1), (p1,a1) give two entries, with the third merged into the
	 * first. The returned entries are the input objects, mutated in place.
	 */
	List<ViewLog> mergeLogs(ViewLog[] logs) {
		List<ViewLog> result = new ArrayList<ViewLog>();
		for (int i = 0; i < logs.length; i++) {
			if (result.size() >= 1) {
				boolean isMerge = false;
				for (ViewLog viewLog : result) {
					if (viewLog.getPlacementId() == logs[i].getPlacementId()
							&& viewLog.getAdnwId() == logs[i].getAdnwId()) {
						viewLog.merge(viewLog, logs[i]);
						isMerge = true;
						break;
					}
				}
				if (isMerge == false) {
					result.add(logs[i]);
				}
			} else {
				result.add(logs[i]);
			}
		}
		return result;
	}

	private static ApiRequestAbstract.OnRequestFinishedLintener mDefaultListener = new ApiRequestAbstract.OnRequestFinishedLintener() {

		@Override
		public void requestFinished(ApiRequestAbstract result) {
			switch (result.getResultStatus()) {
			// OK takes the sent counts out of memory and storage, so views added while the send
			// was in flight stay. BAD_REQUEST and FORBIDDEN clear storage only, so the next
			// addRequest writes the kept list back. Other statuses keep the cache for a later send.
			case OK:
				for (ViewLog sent : sSendingLogs) {
					for (Iterator<ViewLog> it = loglist.iterator(); it.hasNext();) {
						ViewLog v = it.next();
						if (v.getPlacementId() == sent.getPlacementId()
								&& v.getAdnwId() == sent.getAdnwId() && v.subtract(sent)) {
							it.remove();
						}
					}
				}
				// Clearing before save() leaves storage empty when every entry was subtracted out,
				// because save writes nothing for an empty list.
				getRequestCachePref().edit()
						.putString(PREFERENCE_KEY_NAME, null).commit();
				save();
				break;
			case BAD_REQUEST:
			case FORBIDDEN:
				getRequestCachePref().edit()
						.putString(PREFERENCE_KEY_NAME, null).commit();
				break;
			default:
				break;
			}

			sIsSending = false;
		}
	};

	private void doRequest(ViewLog[] logs,
			ApiRequestAbstract.OnRequestFinishedLintener listener) {
		LogApiRequest request = new LogApiRequest(
				new LogApiParameter(logs), sContext);
		request.setListener(listener);
		request.execute();
	}

	/**
	 * An empty list returns without writing, so whatever string is already stored stays unchanged.
	 */
	public static void save() {
		if (loglist.size() < 1) {
			return;
		}
		JSONArray jArr = new JSONArray();
		for (int i = 0; i < loglist.size(); i++) {
			jArr.put(loglist.get(i).toJSON());
		}
		getRequestCachePref()
				.edit()
				.putString(PREFERENCE_KEY_NAME,
						jArr.toString()).commit();
	}

	private static SharedPreferences getRequestCachePref() {
		return sContext.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}
}
