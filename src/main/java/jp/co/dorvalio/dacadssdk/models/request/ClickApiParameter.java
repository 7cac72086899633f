/*
 * Wraps one ClickLog as a POST to the "click" path. The body is built only when getQuery is
 * called, so it reflects the log at that moment.
 */
package jp.co.dorvalio.dacadssdk.models.request;

import android.content.Context;

import jp.co.dorvalio.dacadssdk.models.ClickLog;

/**
 * Sends one click log: the body is its JSON object.
 */
public class ClickApiParameter extends APIParameterAbstract {
	private final ClickLog clickLog;

	public ClickApiParameter(ClickLog clickLog) {
		super(Method.POST, "click");
		this.clickLog = clickLog;
	}

	@Override
	public String getQuery(Context context) {
		return clickLog.toJSON().toString();
	}
}
