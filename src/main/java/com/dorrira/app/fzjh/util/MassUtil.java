/*
 * Hashes bytes to lower-case hex MD5, and compares the hash of the app's first signing certificate
 * with a fixed value to tell whether the installed package carries that certificate.
 */
package com.dorrira.app.fzjh.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MassUtil {
    private static final String TAG = "MassUtil";

    /** md5 of the publisher's signing certificate, filled in by the publisher before release. */
    private static final String SIGNATURE_MD5 = "YOUR_SIGNATURE_MD5";

    public static String encryptionMD5(byte[] bytes) {
        try {
            return Md5.toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Whether the APK is signed with the publisher's certificate (not repackaged). */
    public static boolean checkSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Only the first signature is compared; a package with no signatures, or a package
            // name that can't be found, counts as not matching.
            return signatures != null && signatures.length > 0
                    && SIGNATURE_MD5.equals(encryptionMD5(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
