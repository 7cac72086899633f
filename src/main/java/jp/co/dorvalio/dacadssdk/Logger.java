/*
 * Writes debug lines to logcat under the tag set by setTag, or under the SDK name when no tag is
 * set. Both d methods return without logging when SdkConfig reports a product build.
 */
package jp.co.dorvalio.dacadssdk;

import android.util.Log;

import jp.co.dorvalio.dacadssdk.config.SdkConfig;

public class Logger {

    //log出力タグ
    private static String sTag;
    //デフォルトタグ
    private static final String DEFAULT_TAG = SdkConfig.getSdkName();
    

	
	/**
	 * ログ出力タグを設定する
	 * 
	 * @param logtag ログタグ
	 */
	public static void setTag(String logtag) {
	    sTag = logtag;
	}
	
	// 保持するログタグでlogcatに出力する（リリース版では出力しない）
	public static void d(String msg) {
	     if( SdkConfig.isProduct() == true ) {
	         return ;
	    }
        Log.d(null == sTag ? DEFAULT_TAG : sTag, msg);
	}
	
	
	//log出力時に呼び出し元の情報を取得するスタックトレースの位置
    private static final int TRACE_CALLER_COUNT = 2;

    /**
     * 発行スタックをエレメントが所持しているコール元スタックを取得.
     *
     * @return 取得スレッドスタックのエレメント
     */
    private static StackTraceElement getStackElement() {
        // Index 2 skips this method's frame and d()'s frame, so it lands on the code that called
        // d().
        return new Throwable().getStackTrace()[TRACE_CALLER_COUNT];
    }

	public static void d() {
	     if( SdkConfig.isProduct() == true ) {
	         return ;
	    }

        StackTraceElement e = getStackElement();
        
        Log.d(null == sTag ? DEFAULT_TAG : sTag, 
                e.getFileName() + "  "+e.getMethodName() + " Line : " + e.getLineNumber());
	}

}
