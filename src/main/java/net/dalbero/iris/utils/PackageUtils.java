/*
 * Builds the SHA-1 fingerprint of the app's signing certificate as colon-separated upper-case hex,
 * the same form Java's keytool prints.
 */
package net.dalbero.iris.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class PackageUtils {

    /**
     * SHA-1 fingerprint of the app's signing certificate ("AB:CD:..."), or null when the app
     * has no signature
     */
    public static String getCertificateSHA1Fingerprint(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed. SHA-1 yields 20 bytes, so the result is 20 hex
            // pairs joined by 19 colons, 59 characters in all.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every byte except the first: bytes 0xAB and 0x01 give
                // "AB:01".
                if (fingerprint.length() > 0) {
                    fingerprint.append(':');
                }
                fingerprint.append(String.format("%02X", b));
            }
            return fingerprint.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
