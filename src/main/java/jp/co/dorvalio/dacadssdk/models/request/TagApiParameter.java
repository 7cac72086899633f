/*
 * A GET to the "tag" path whose query carries the placement and size; the constructor takes height
 * before width.
 */
package jp.co.dorvalio.dacadssdk.models.request;

import android.content.Context;

/**
 * Asks for the tag of one placement at one size.
 */
public class TagApiParameter extends APIParameterAbstract {
	private final int placementId;
	private final int height;
	private final int width;

	public TagApiParameter(int placementId, int height, int width) {
		super(Method.GET, "tag");
		this.placementId = placementId;
		this.height = height;
		this.width = width;
	}

	@Override
	public String getQuery(Context context) {
		// Placement 7, height 50 and width 320 give "?placement_id=7&height=50&width=320".
		return "?placement_id=" + placementId + "&height=" + height + "&width=" + width;
	}
}
