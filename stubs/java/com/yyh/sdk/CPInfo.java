/* Stand-in for the pay SDK's merchant settings (the pay SDK is not available): only the fields the app sets. */
package com.yyh.sdk;

public class CPInfo {
    public boolean needAccount;
    public String appid;
    public String privateKey;
    public String publicKey;
    public int orientation;
}
