/*
 * Holds the RTB settings of a tag and builds the URL that an RTB ad is fetched from for one
 * placement and size.
 */
package jp.co.dorvalio.dacadssdk.models;

/**
 * RTB広告ネットワーク<br/>
 * Filled by Gson from the tag's "rtb" object. Its HTML is the body of the RTB request.
 */
public class RTBNetwork extends AdvertisementServer {
    private String url;

    /*
     * RTBを行うリクエストの間隔（0の場合RTBなし）
     */
    private int rtb_ratio;

    /*
     * NoAd受信後にRTBを行わない時間（時間単位）
     */
    private int noad_interval;

    public int getRtb_ratio() {
        return rtb_ratio;
    }

    public int getNoadInterval() {
        return noad_interval;
    }

    public String getRequestUrl(int placementId, int height, int width) {
        // Placement 7, height 50 and width 320 append "?placement_id=7&height=50&width=320"; a url
        // that already has a query would get a second "?".
        return url + "?placement_id=" + placementId + "&height=" + height + "&width=" + width;
    }
}
