/*
 * Receives WeChat SDK callbacks: onCreate hands the launch intent to the shared API from
 * WeixinHelper. A response's error code becomes a result word for
 * AndroidSdkProvider.WeiXin_CallFunc, and the activity finishes after either callback.
 */
package com.dorrira.app.fzjh.yyh;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.dorrira.app.fzjh.WeixinHelper;
import com.dorrira.app.fzjh.sdk.AndroidSdkProvider;
import com.dorrira.app.fzjh.util.Log;

public class WXEntryActivity extends Activity implements
IWXAPIEventHandler {
	
	public static final String TAG = "WXEntryActivity";
	
    private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WeixinHelper.getWeixinApi();
		// api must be assigned first, because handleIntent calls back onReq or onResp on this
		// handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.w(TAG, "onReq :" + req+" "+ req.getType());
		// Requests are only logged and never forwarded.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.w(TAG, "onResp : " + resp.errStr+" "+resp.errCode);
		String result;
		// Denied auth and a failed send both report 失败. Any other error code reports nothing, but
		// the activity still finishes.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "失败";
			AndroidSdkProvider.WeiXin_CallFunc(result);// 错误
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			result = "失败";
			AndroidSdkProvider.WeiXin_CallFunc(result);// 错误
			break;
		case BaseResp.ErrCode.ERR_OK:
			result = "成功";
			AndroidSdkProvider.WeiXin_CallFunc(result);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			AndroidSdkProvider.WeiXin_CallFunc(result);
			break;
		}
		finish();
	}
}
