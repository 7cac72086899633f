/*
 * Keeps a process-wide test switch and a canned response in static fields. Nothing in this class
 * resets them, so whoever turns the mode on must turn it off again.
 */
package jp.co.dorvalio.dacadssdk.models;

/**
 * テストモード<br/>
 * While on, a response that is set replaces the body of every API response.
 */
public class TestMode {
    private static boolean sMode = false;
    private static String sResponse;

    public static boolean getMode() {
        return sMode;
    }

    public static void setMode(boolean mode) {
        sMode = mode;
    }

    public static String getResponse() {
        return sResponse;
    }

    public static void setResponse(String response) {
        sResponse = response;
    }
}
