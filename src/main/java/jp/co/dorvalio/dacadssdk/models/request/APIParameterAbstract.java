/*
 * Each concrete parameter fixes its method and relative path in its constructor and supplies
 * getQuery. getPath joins that path to the base URL that is current at call time.
 */
package jp.co.dorvalio.dacadssdk.models.request;

import android.content.Context;

import jp.co.dorvalio.dacadssdk.config.SdkConfig;

/**
 * Base for the parameters of one API call: its HTTP method, its URL and what it sends.
 */
public abstract class APIParameterAbstract {
	public enum Method {
		GET("GET"), POST("POST");

		private final String methodStr;

		Method(String methodStr) {
			this.methodStr = methodStr;
		}

		public String getMethodStr() {
			return methodStr;
		}
	}

	private final Method method;
	private final String path;

	protected APIParameterAbstract(Method method, String path) {
		this.method = method;
		this.path = path;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * The full URL: SdkConfig's base URL followed by the API's path.
	 */
	public String getPath() {
		return SdkConfig.getBaseUrl() + path;
	}

	/**
	 * GET: the query string, starting with "?". POST: the JSON body.
	 */
	public abstract String getQuery(Context context);
}
