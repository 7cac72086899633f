/*
 * Posts a batch of view logs to the "log" path, one JSON object per log in array order; an empty
 * array sends "[]".
 */
package jp.co.dorvalio.dacadssdk.models.request;

import android.content.Context;

import org.json.JSONArray;

import jp.co.dorvalio.dacadssdk.models.ViewLog;

/**
 * Sends view logs: the body is a JSON array of the logs.
 */
public class LogApiParameter extends APIParameterAbstract {
	private final ViewLog[] logs;

	public LogApiParameter(ViewLog[] logs) {
		super(Method.POST, "log");
		this.logs = logs;
	}

	@Override
	public String getQuery(Context context) {
		JSONArray jArr = new JSONArray();
		for (ViewLog log : logs) {
			jArr.put(log.toJSON());
		}
		return jArr.toString();
	}
}
