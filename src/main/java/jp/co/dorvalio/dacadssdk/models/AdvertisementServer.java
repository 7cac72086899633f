/*
 * Base for AdNetwork and RTBNetwork: subclasses write the fields directly, and ClickLog copies the
 * two ids through the getters.
 */
package jp.co.dorvalio.dacadssdk.models;

/**
 * 広告配信元の情報<br/>
 * One source of ads: the HTML that the WebView loads and the ids that its logs carry.
 */
public class AdvertisementServer {
    /*
     * WebViewに読み込むHTML
     */
    public String htmlStr;

    /*
     * 広告ネットワーク ID
     */
    protected int adnw_id;

    /*
     * ラインアイテム ID
     */
    protected int lineitem_id;

    public int getAdnwId() {
        return adnw_id;
    }

    public int getLineItemId() {
        return lineitem_id;
    }
}
