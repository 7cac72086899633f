/*
 * Click report request whose body is the parameter's query string; with NoContentResult as the
 * type, only the HTTP status is kept.
 */
package jp.co.dorvalio.dacadssdk.api;

import android.content.Context;

import jp.co.dorvalio.dacadssdk.models.request.ClickApiParameter;
import jp.co.dorvalio.dacadssdk.models.response.NoContentResult;

public class ClickApiRequest extends ApiRequestAbstract<NoContentResult> {

	public ClickApiRequest(ClickApiParameter clickParam, Context context) {
		super(clickParam, NoContentResult.class, context);
	}

	@Override
	protected String getPostData() {
		return apiParam.getQuery(context);
	}

}
