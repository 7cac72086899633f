/*
 * Holds the ad-fetch response for one placement: layout and rotation settings, a list of raw
 * ad-network entries as string-keyed maps, and RTB network info. Each call to getAdNetworks
 * converts every raw map into a new AdNetwork. getSumOfRatio totals the entries' ratios as
 * integers. validate checks the required fields, demanding cycle_time only when rotate_flag is 1,
 * and logs the first field that fails.
 */
package jp.co.dorvalio.dacadssdk.models.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.dorvalio.dacadssdk.Logger;
import jp.co.dorvalio.dacadssdk.models.AdNetwork;
import jp.co.dorvalio.dacadssdk.models.RTBNetwork;

/**
 * 広告取得APIのレスポンス情報<br/>
 * Response Information for Ad Information API<br/>
 */
public class Tag extends JSONResponse {
    /*
     * プレースメントID
     */
    private String placement_id;

    /*
     * ローテーションフラグ
     */
    private int rotate_flag;

    /*
     * アニメーションフラグ
     */
    private int animation_flag = 0;

    /*
     * パブリッシャ ID
     */
    private int pub_id;

    /*
     * サイト ID
     */
    private int site_id;

    /*
     * 横幅
     */
    private int width;

    /*
     * 縦幅
     */
    private int height;

    /*
     * 背景色
     */
    private int bg_color;

    /*
     * キャッシュ保持時間
     */
    private int expire;

    /*
     * ローテーションの更新間隔
     */
    private int cycle_time;

    /*
     * 広告リクエスト時間
     */
    private int request_time;

    /*
     * 広告物tagリスト
     */
    private List<HashMap<String, Object>> tags;

    /*
     * RTB広告ネットワークへの情報
     */
    public RTBNetwork rtb;

    protected String getPlacement_id() {
        return placement_id;
    }

    public int getRequest_time() {
        return request_time;
    }

    public int getRotate_flag() {
        return rotate_flag;
    }

    public int getAnimationFlag() {
        return animation_flag;
    }

    public int getPub_id() {
        return pub_id;
    }

    public int getSite_id() {
        return site_id;
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    @Deprecated
    protected int getBg_color() {
        return bg_color;
    }

    @Deprecated
    protected int getExpire() {
        return expire;
    }

    public int getCycle_time() {
        return cycle_time;
    }

    public List<HashMap<String, Object>> getTags() {
        return tags;
    }

    /**
     * Requires tags to be set; each ratio must be a Double and is truncated before adding, so
     * ratios 2.7 and 3.9 sum to 5.
     */
    public int getSumOfRatio() {
        int sum = 0;
        for (HashMap<String, Object> adnwRatio : getTags()) {
            double ratio = (double) adnwRatio.get("ratio");
            sum += (int) ratio;
        }
        return sum;
    }

    /**
     * Builds a fresh list on every call, one AdNetwork per tag map, in the same order as tags.
     */
    public List<AdNetwork> getAdNetworks() {
        List<AdNetwork> adnwList = new ArrayList<AdNetwork>();
        for (HashMap<String, Object> tagMap : getTags()) {
            adnwList.add(getAdnwWithTagMap(tagMap));
        }
        return adnwList;
    }

    /**
     * Numeric fields are read as Double and truncated to int; the map's toString is kept as the
     * cache string.
     */
    public static AdNetwork getAdnwWithTagMap(HashMap<String, Object> tagMap) {
        AdNetwork adnw = new AdNetwork((String) tagMap.get("ad_tag"));
        adnw.setCacheStr(tagMap.toString());
        adnw.setLineItemId((int)(double) tagMap.get("lineitem_id"));
        adnw.setAdnwId((int)(double) tagMap.get("adnw_id"));
        adnw.setRatio((int)(double) tagMap.get("ratio"));
        adnw.setAdTag((String) tagMap.get("ad_tag"));
        // Checks the optional keys prm01 through prm10: i=0 formats to "prm01" and i=9 to "prm10".
        for(int i= 0; i< 10; i++){
            String prm = String.format("prm%02d", i+1);
            if(tagMap.get(prm) != null) {
                // Integer, Double or numeric String values are accepted; a null or any other type
                // is skipped, and a non-numeric String makes parseInt throw.
                if(tagMap.get(prm) instanceof Integer){
                    adnw.addPrm(prm, (int)tagMap.get(prm));
                }else if(tagMap.get(prm) instanceof Double){
                    adnw.addPrm(prm, (int)(double)tagMap.get(prm));
                }else if(tagMap.get(prm) instanceof String){
                    adnw.addPrm(prm, Integer.parseInt((String)tagMap.get(prm)));
                }
            }
        }
        return adnw;
    }

    @Override
    public String getResultStr() {
        return super.getResultStr();
    }

    @Override
    public void setResultStr(String resultStr) {
        super.setResultStr(resultStr);
    }

    /*
     * 広告取得情報の妥当性チェック rotate加味
     */
    public boolean validate() {
        // バリデート対象フィールドをリスト化
        Object[] fields;
        // cycle_time counts as required only for rotating placements.
        if (this.rotate_flag == 1) {
            fields = new Object[]{placement_id, pub_id, site_id, width, height, cycle_time, tags, rtb};
        } else {
            fields = new Object[]{placement_id, pub_id, site_id, width, height, tags, rtb};
        }

        // i is the position in fields and is passed to validateLog, so the two arrays must list
        // names in the same order.
        int i =0;
        for (Object field : fields) {
            // Int fields are boxed to Integer, so a value of 0 fails; placement_id, tags and rtb
            // fail only when null, so an empty tags list passes.
            if (field instanceof Integer) {
                if((int) field == 0){
                    validateLog(i);
                    return false;
                }
            } else if(field == null){
                validateLog(i);
                return false;
            }
            i++;
        }

        Logger.d("TAGRequest Validate Success");
        return true;
    }

    private void validateLog(int i){
        String[] paramNames;
        if (rotate_flag == 1) {
            paramNames = new String[]{"placement_id", "pub_id", "site_id", "width", "height", "cycle_time", "tags", "rtb"};
        }else {
            // Only indices 0 to 6 are reached here, matching the seven fields checked when
            // rotation is off.
            paramNames = new String[]{"placement_id", "pub_id", "site_id", "width", "height", "tags", "rtb", ""};
        }
        Logger.d("TAGRequest Validate Failed : " + paramNames[i]);
    }

}
