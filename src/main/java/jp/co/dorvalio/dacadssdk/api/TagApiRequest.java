/*
 * Joins a TagApiParameter to the shared request base, which is also given the Tag class to parse
 * into and the context; this class adds only the data to send.
 */
package jp.co.dorvalio.dacadssdk.api;

import android.content.Context;

import jp.co.dorvalio.dacadssdk.models.request.TagApiParameter;
import jp.co.dorvalio.dacadssdk.models.response.Tag;

/**
 * Fetches a placement's tag with GET. The "result" object of the body becomes the Tag.
 */
public class TagApiRequest extends ApiRequestAbstract<Tag> {

	public TagApiRequest(TagApiParameter tagParam, Context context) {
		super(tagParam, Tag.class, context);
	}

	@Override
	protected String getPostData() {
		// For this GET the parameter yields "?placement_id=...&height=...&width=...", and no JSON
		// body.
		return apiParam.getQuery(context);
	}

}
