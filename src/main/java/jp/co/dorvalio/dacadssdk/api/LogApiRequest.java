/*
 * Log upload request built the same way: the parameter's query string becomes the body, and only
 * the HTTP status is kept.
 */
package jp.co.dorvalio.dacadssdk.api;

import android.content.Context;

import jp.co.dorvalio.dacadssdk.models.request.LogApiParameter;
import jp.co.dorvalio.dacadssdk.models.response.NoContentResult;

public class LogApiRequest extends ApiRequestAbstract<NoContentResult> {

	public LogApiRequest(LogApiParameter logParam, Context context) {
		super(logParam, NoContentResult.class, context);
	}

	@Override
	protected String getPostData() {
		return apiParam.getQuery(context);
	}

}
