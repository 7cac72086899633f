package jp.co.dorvalio.dacadssdk.models.response;

/**
 * DAC用レスポンス情報のBaseClass<br/>
 * Base Class for DAC Response Information<br/>
 */
public abstract class JSONResponse {

    /**
     * Package-private, so classes in this package can read or set it without the accessors.
     */
    String resultStr;


    public String getResultStr() {
        return resultStr;
    }


    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

}
