/*
 * Sorts the active connection into the Network categories, using ConnectivityManager's active
 * network info and, for mobile data, the radio subtype.
 */
package com.dorrira.app.fzjh.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    public static Network getCurrentNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not yet connected all
        // map to NT_OTHER.
        if (info == null || !info.isConnected()) {
            return Network.NT_OTHER;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return Network.NT_WIFI;
        }
        // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet or Bluetooth,
        // fall to NT_OTHER.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return Network.NT_OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return Network.NT_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return Network.NT_3G;
            // LTE is the only subtype mapped to NT_4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                return Network.NT_4G;
            // Unlisted subtypes, including unknown ones and any generation newer than LTE, give
            // NT_OTHER, so callers cannot tell them apart from having no network.
            default:
                return Network.NT_OTHER;
        }
    }
}
