/*
 * Holds the payment settings as constants and builds a CPInfo from them. Each createCPInfo call
 * returns a new object carrying appid and both keys, with no account needed and portrait
 * orientation.
 */
package com.dorrira.app.fzjh.yyh;

import android.content.pm.ActivityInfo;

import com.yyh.sdk.CPInfo;

public class IAppPaySDKConfig {
	//这五个参数需要从IAppPay后台获得
	public static final String loginId = "YOUR_LOGIN_ID"; //商户号
	public static final String loginKey = "YOUR_LOGIN_KEY";//秘钥
	public static final String appid = "YOUR_APP_ID";//appid

	public static final String privateKey = "YOUR_PRIVATE_KEY";
	public static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCV6j6g5ZbzyKtJoWWGfq6IW5yaaEDzsxSyrnu87qBrtEdjnuL7mwsaUsoUTddRecVsUgIq94rDOl9cWVeqNDQMuyIFNzvaQjSV7vKUeZIgzgx/z+74WWUmioOfZG7OERfkwHRlJ42T8uL4uUo6tbTVXq2NNOr42N4a/mfojhCj1QIDAQAB";
	public static final int WARES_ID_1 = 1;

	public static final String APP_NAME = "放置江湖";//应用名称
	
	/**
	 * The loginId, loginKey and WARES_ID_1 constants are not read here.
	 */
	public static CPInfo createCPInfo() {
		CPInfo info = new CPInfo();
		info.needAccount = false;
		info.appid = appid;
		info.privateKey = privateKey;
		info.publicKey = publicKey;
		info.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		return info;
	}
}
