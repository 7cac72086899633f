/*
 * Fetches one URL with GET on an AsyncTask background thread and passes the body string, or null,
 * to its listener on the main thread. Null means offline, a non-200 status or a caught exception;
 * the status code sits in the public result field, 0 if no response arrived. Requests carry the
 * shared SDK user agent and a process-wide cookie handler.
 */
package jp.co.dorvalio.dacadssdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

import jp.co.dorvalio.dacadssdk.Logger;
import jp.co.dorvalio.dacadssdk.models.request.APIParameterAbstract;

public class RTBRequestTask extends AsyncTask<Void, Void, String> {
	public interface RTBRequestFinishedListener {
		public void onRequestFinished(String result);
	}

	String mURL;
	RTBRequestFinishedListener mListener;
	public int result;
	Context mContext;

	public RTBRequestTask(String url, RTBRequestFinishedListener listener,
			Context context) {
		mURL = url;
		this.mListener = listener;
		mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			if(ApiRequestAbstract.isOffline(mContext)){
				return null;
			}
			Logger.d("RTB Request:" + mURL);
			URL url = new URL(mURL);
			// The handler is installed before the connection opens so that this request stores and
			// sends cookies through it.
			setCookieManager();
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod(APIParameterAbstract.Method.GET
					.getMethodStr());
			Locale locale = mContext.getResources().getConfiguration().locale;
			connection.setRequestProperty("User-Agent", ApiRequestAbstract
					.getUserAgent(locale, mContext));
			connection.connect();
			result = connection.getResponseCode();

			Logger.d("RTB:" + result);
			if (result != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return getStringWithInputStream(connection.getInputStream());
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressLint("NewApi")
	private static void setCookieManager() {
		// Each call replaces the process-wide default with a fresh, empty CookieManager that
		// accepts every cookie, so stored cookies last only until the next RTB request.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			CookieManager cookieManager = new CookieManager();
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);

		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The listener must be non-null; it receives null for every failure case.
		mListener.onRequestFinished(result);
		super.onPostExecute(result);
	}

	protected String getStringWithInputStream(InputStream is) {
		// Unlike ApiRequestAbstract, no gzip detection or test-mode override; lines are joined
		// without separators in the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}
}
