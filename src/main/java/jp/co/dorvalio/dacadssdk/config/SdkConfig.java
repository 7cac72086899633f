/*
 * Keeps the SDK's fixed settings as static constants. The ad server's base URL is instead read
 * from a system property on every call, so it can be changed while the process runs.
 */
package jp.co.dorvalio.dacadssdk.config;

/**
 * SDKの設定値<br/>
 * The SDK's name, build kind and the address of its ad server.
 */
public class SdkConfig {

    private static final String SDK_NAME = "dacadssdk";

    /*
     * リリース版かどうか（trueの場合ログを出力しない）
     */
    private static final boolean IS_PRODUCT = false;

    /*
     * 広告サーバーのアドレスを指定するシステムプロパティ
     */
    private static final String BASE_URL_PROPERTY = "dacadssdk.baseUrl";

    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static boolean isProduct() {
        return IS_PRODUCT;
    }

    /**
     * Every API path is appended to this, so it ends with a slash.
     */
    public static String getBaseUrl() {
        // Nothing is cached: setting or clearing the property changes the URL of the next request,
        // and with no property set the default is returned.
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }
}
