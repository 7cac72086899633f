/*
 * Base for the SDK's JSON HTTP calls: a subclass supplies a parameter object, the expected
 * response class and, for POST, the body. execute runs request() on an AsyncTask background thread
 * and then hands this request back to the listener on the main thread, where getResultStatus and
 * getResult hold the outcome. request checks connectivity, builds a GET or POST connection, reads
 * the status code and, for 200, maps the JSON "result" object into the response class with Gson.
 * The listed exceptions are printed and turned into a Status rather than thrown.
 */
package jp.co.dorvalio.dacadssdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import jp.co.dorvalio.dacadssdk.Logger;
import jp.co.dorvalio.dacadssdk.models.TestMode;
import jp.co.dorvalio.dacadssdk.models.request.APIParameterAbstract;
import jp.co.dorvalio.dacadssdk.models.request.Env;
import jp.co.dorvalio.dacadssdk.models.response.JSONResponse;
import jp.co.dorvalio.dacadssdk.models.response.NoContentResult;
import jp.co.dorvalio.dacadssdk.models.response.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequestAbstract<T extends JSONResponse> {
	/**
	 * <br>
	 * レスポンスのステータスです。<br>
	 *
	 */
	public enum Status {
		/**オフライン*/OFFLINE(0),
		/**成功*/OK(200),
		/**パラメータ不正*/BAD_REQUEST(400),
		/**認証失敗*/UNAUTHORIZED(401),
		/**プロテクト*/FORBIDDEN(403),
		/**リソースなし*/NOT_FOUND(404),
		/**サーバーエラー*/INTERNAL_SERVER_ERROR(500),
		/**バッドゲートウェイ*/BAD_GATEWAY(502),
		/**サービス利用不可*/SERVICE_UNAVILABLE(503),
		/**その他のエラー*/OTHER(-1);

		int statusInt;

		Status(int status) {
			statusInt = status;
		}

		int getStatusInt() {
			return statusInt;
		}

		/**
		 * Linear search over the constants; a code with no constant maps to OTHER, so 302 gives
		 * OTHER while 0 gives OFFLINE.
		 */
		public static Status getStatusByInt(int statusInteger) {
			for (Status status : Status.values()) {
				if (status.getStatusInt() == statusInteger) {
					return status;
				}
			}
			return Status.OTHER;
		}
	}

	/**
	 * <br>
	 * リクエストが終了した際のイベントリスナーです。<br>
	 *
	 */
	public interface OnRequestFinishedLintener {
		/**
		 * <br>
		 * リクエストが終了した際に呼ばれます。<br>
		 */
		public void requestFinished(ApiRequestAbstract result);
	}

	protected String urlStr;
	protected APIParameterAbstract.Method method;
	protected APIParameterAbstract apiParam;
	/**
	 * Expected response type: NoContentResult skips reading the body, and Tag changes only the log
	 * prefix.
	 */
	final protected Class<T> clazz;
	protected OnRequestFinishedLintener lintener;
	protected Context context;
	/**
	 * Stays null until request() runs; resultData likewise stays null whenever the body is not
	 * parsed.
	 */
	protected Status result;
	protected T resultData;

	public <Param extends APIParameterAbstract> ApiRequestAbstract(
			Param apiParam, Class<T> clazz, Context context) {
		this.method = apiParam.getMethod();
		this.urlStr = apiParam.getPath();
		this.apiParam = apiParam;
		this.context = context;
		this.clazz = clazz;
	}

	/**
	 * <br>
	 * 設定されたパラメータでリクエストを起動します。<br>
	 */
	public void execute() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				request();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after request() returns, so setListener has to be called
				// before execute.
				lintener.requestFinished(ApiRequestAbstract.this);
			}
		}.execute();
	}

	void request() {
		if (isOffline(context)) {
			result = Status.OFFLINE;
			return;
		}

		HttpURLConnection connection = getHttpURLConnection();
		if (null == connection) {
			result = Status.OTHER;
			return;
		}

		Logger.d(urlStr);

		// A failed connect is only printed; getResponseCode tries to connect again, and if it
		// throws too the code stays -1 and ends as OTHER.
		try {
			connection.connect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		int response = Status.OTHER.getStatusInt();
		try {
			response = connection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.d("Status:" + response);
		switch (response) {
		case HttpURLConnection.HTTP_OK:
			// For NoContentResult a 200 is enough and the body is never read.
			if (clazz == NoContentResult.class) {
				result = Status.getStatusByInt(response);
				return;
			}
			Gson gson = new Gson();

			try {
				String resultStr = getStringWithInputStream(connection
						.getInputStream());
				if (clazz == Tag.class) {
					Logger.d("TAGRequest Result:" + resultStr);
				} else {
					Logger.d(resultStr);
				}
				// Only the "result" member is mapped by Gson, while the whole raw body is kept
				// through setResultStr.
				JSONObject json = new JSONObject(resultStr);
				resultData = gson.fromJson(
						((JSONObject) json.get("result")).toString(), clazz);

				resultData.setResultStr(resultStr);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		// A 200, whether or not parsing succeeded, falls through to here, so its status becomes OK
		// even when resultData is still null.
		case HttpURLConnection.HTTP_BAD_REQUEST:
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_FORBIDDEN:
		case HttpURLConnection.HTTP_NOT_FOUND:
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
		case HttpURLConnection.HTTP_BAD_GATEWAY:
		case HttpURLConnection.HTTP_UNAVAILABLE:
			result = Status.getStatusByInt(response);
			break;
		// Any other code, such as 204 or 302, and the -1 left by a failed read, becomes OTHER.
		default:
			result = Status.OTHER;
			break;
		}
	}

	protected HttpURLConnection getHttpURLConnection() {
		try {
			HttpURLConnection connection;
			Locale locale = context.getResources().getConfiguration().locale;
			switch (method) {
			case GET:
				// GET appends the parameter's query string to the path and returns an unconnected
				// connection.
				URL url = new URL(urlStr + apiParam.getQuery(context));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod(APIParameterAbstract.Method.GET.getMethodStr());
				connection.setRequestProperty("User-Agent",
						getUserAgent(locale, context));
				return connection;
			case POST:
				url = new URL(urlStr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod(APIParameterAbstract.Method.POST.getMethodStr());

				if (method == APIParameterAbstract.Method.POST) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/json; charset="
									+ Charset.forName("UTF-8").name());
					connection.setRequestProperty("Accept-Encoding", "gzip");
					connection.setRequestProperty("User-Agent",
							getUserAgent(locale, context));
					// Getting the output stream already connects, so the later connect() in
					// request() has no further effect; the body is the UTF-8 bytes of getPostData.
					OutputStream os = connection.getOutputStream();
					os.write(getPostData().getBytes(Charset.forName("UTF-8").name()));
					os.flush();
		        }
				break;
			default:
				// Methods other than GET and POST get no connection, which request() reports as
				// OTHER.
				return null;
			}
			return connection;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getUserAgent(Locale locale, Context context) {
		// Builds a browser-style agent from OS version, language-country and device code, so a
		// ja_JP locale contributes "ja-JP"; the WebViews in MediationView and RTBRequestTask reuse
		// it.
		return "Mozilla/5.0 (Linux; U; Android " + Env.getOsVersion() + ";  "
				+ locale.getLanguage() + "-" + locale.getCountry() + "; "
				+ Env.getDeviceCode(context)
				+ ") AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
	}

	abstract protected String getPostData();

	protected String getStringWithInputStream(InputStream is) {
		// In test mode a non-empty canned response replaces the stream, which is then not read at
		// all.
		if(TestMode.getMode()){
			String testRes = TestMode.getResponse();
			if(testRes != null && !testRes.isEmpty()){
				return testRes;
			}
		}

		BufferedReader br = null;
		// GZIPでなかった場合に先頭から読み直せるようマークしておく
		InputStream in = new BufferedInputStream(is);
		// Marking with no limit lets the reader rewind to the first byte when the GZIP header
		// check fails on a plain body.
		in.mark(Integer.MAX_VALUE);
		try {
			br = new BufferedReader(
					new InputStreamReader(new GZIPInputStream(in)));
		} catch (IOException e1) {
			try {
				in.reset();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			br = new BufferedReader(new InputStreamReader(in));
		}
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			// Lines are joined with no separator, so a body of "a", newline, "b" returns "ab"; the
			// reader uses the platform default charset.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * <br>
	 * {@link OnRequestFinishedLintener}をセットします。<br>
	 */
	public void setListener(OnRequestFinishedLintener lintener) {
		this.lintener = lintener;
	}

	/**
	 * <br>
	 * APIリクエストの結果を返します。<br>
	 *
	 * @return T
	 */
	public T getResult() {
		return resultData;
	}

	/**
	 * <br>
	 * HTTPレスポンスステータスを返します。<br>
	 */
	public Status getResultStatus() {
		return result;
	}

	/**
	 * <br>
	 * リクエストパラメータを返します。<br>
	 */
	public APIParameterAbstract getRequestPram() {
		return apiParam;
	}

	public static Boolean isOffline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as offline.
		if (ni == null || !ni.isConnected()) {
			return true;
		}
		return false;
	}
}
