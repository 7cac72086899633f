/*
 * Records one click and converts it to and from JSON. The public constructor copies both ids out
 * of an AdvertisementServer at that moment, and the protected one rebuilds a log from the same
 * keys that toJSON writes. ViewLog reuses both paths and adds a count.
 */
package jp.co.dorvalio.dacadssdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クリックログ<br/>
 * One click on the ad of a network, sent as a JSON object.
 */
public class ClickLog {
    protected int placementId;
    protected int adnwId;
    protected int lineitemId;
    protected int pubId;
    protected int siteId;
    protected int width;
    protected int height;
    protected String date;

    public ClickLog(AdvertisementServer server, int width, int height, int placementId,
                    int pubId, int siteId, String date) {
        this.placementId = placementId;
        this.adnwId = server.getAdnwId();
        this.lineitemId = server.getLineItemId();
        this.pubId = pubId;
        this.siteId = siteId;
        this.width = width;
        this.height = height;
        this.date = date;
    }

    /**
     * Every key is required: a missing key, or one whose value is not a number, makes getInt throw
     * JSONException, so such a stored log cannot be read back.
     */
    protected ClickLog(JSONObject json) throws JSONException {
        placementId = json.getInt("placement_id");
        adnwId = json.getInt("adnw_id");
        lineitemId = json.getInt("lineitem_id");
        pubId = json.getInt("pub_id");
        siteId = json.getInt("site_id");
        width = json.getInt("width");
        height = json.getInt("height");
        date = json.getString("date");
    }

    public int getPlacementId() {
        return placementId;
    }

    public int getAdnwId() {
        return adnwId;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("placement_id", placementId);
            json.put("adnw_id", adnwId);
            json.put("lineitem_id", lineitemId);
            json.put("pub_id", pubId);
            json.put("site_id", siteId);
            json.put("width", width);
            json.put("height", height);
            // A null date leaves the "date" key out, because put with a null value removes the
            // key, and such a log then fails getString when it is read back.
            json.put("date", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
