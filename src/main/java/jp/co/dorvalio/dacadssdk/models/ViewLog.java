/*
 * Adds a view count to a click log. A new log counts one view, merge folds one log into another,
 * subtract takes away what was sent, and toJSON adds "count" to the parent's keys.
 */
package jp.co.dorvalio.dacadssdk.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示ログ<br/>
 * Views of one network's ad in one placement: a click log's fields and a count.
 */
public class ViewLog extends ClickLog {
    private int count;

    /**
     * Counts one view.
     */
    public ViewLog(AdvertisementServer server, int placementId, int pubId, int siteId,
                   int width, int height, String date) {
        super(server, width, height, placementId, pubId, siteId, date);
        count = 1;
    }

    public ViewLog(JSONObject json) throws JSONException {
        super(json);
        count = json.getInt("count");
    }

    /**
     * Adds b's count to a, and a takes b's date.
     */
    public void merge(ViewLog a, ViewLog b) {
        // Changes its arguments and not this: a holding 2 and b holding 3 leaves a at 5 with b's
        // date.
        a.count += b.count;
        a.date = b.date;
    }

    /**
     * Takes sent's count away from this log, and tells whether no view is left.
     */
    public boolean subtract(ViewLog sent) {
        count -= sent.count;
        // A log at 5 minus a sent log at 3 keeps 2 and returns false; an equal count sent, or a
        // larger one, returns true.
        return count <= 0;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
