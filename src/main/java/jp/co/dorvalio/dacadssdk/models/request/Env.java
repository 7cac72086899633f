/*
 * Reads the OS release and the device model from Build; getDeviceCode ignores its context.
 */
package jp.co.dorvalio.dacadssdk.models.request;

import android.content.Context;
import android.os.Build;

/**
 * 端末情報<br/>
 * The device facts that go into the User-Agent.
 */
public class Env {

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceCode(Context context) {
		return Build.MODEL;
	}
}
