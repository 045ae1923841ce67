/*
 * Declares static native entry points, implemented outside Java, for server time, request hashing,
 * string encrypt and decrypt, and invoking a callback by numeric ID.
 */
package com.dorrira.app.fzjh.jni;

public class JniNative {
	public static native double getWebTime();
	public static native String doMd5ForHttpRequest(String data, String type);
	public static native String GetUserValue(String data);
    public static native String UpdateManagerGetVersion();
    public static native void CallFunc(int functionId, String data);

	public static native String TeaEncrypt(String data);
	public static native String TeaDecrypt(String data);
}
