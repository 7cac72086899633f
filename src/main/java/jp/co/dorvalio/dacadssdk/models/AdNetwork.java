/*
 * Holds one ad network of a tag. The setters fill the inherited HTML and ids that showing and
 * logging read, plus its ratio, a cache string and named integer parameters.
 */
package jp.co.dorvalio.dacadssdk.models;

import java.util.HashMap;
import java.util.Map;

/**
 * 広告ネットワーク<br/>
 * One network of a tag; its ad tag is the HTML that is shown.
 */
public class AdNetwork extends AdvertisementServer {
    private int ratio;
    private String cacheStr;
    /**
     * Keyed by name: adding the same name again replaces the earlier value.
     */
    private final Map<String, Integer> prms = new HashMap<String, Integer>();

    public AdNetwork(String adTag) {
        setAdTag(adTag);
    }

    public void setAdTag(String adTag) {
        htmlStr = adTag;
    }

    public void setAdnwId(int adnwId) {
        adnw_id = adnwId;
    }

    public void setLineItemId(int lineItemId) {
        lineitem_id = lineItemId;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void setCacheStr(String cacheStr) {
        this.cacheStr = cacheStr;
    }

    public void addPrm(String name, int value) {
        prms.put(name, value);
    }
}
