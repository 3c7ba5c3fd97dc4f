package com.welberel.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Certificate pinning by public-key hash: a new certificate for the same
 * key keeps the same pin.
 */
final class Pin {

    /**
     * SHA-256 over the certificate's SubjectPublicKeyInfo (DER), base64.
     */
    static String spki(X509Certificate cert) throws Exception {
        // getEncoded() on an X.509 public key is the SubjectPublicKeyInfo DER. The hash depends
        // only on the key, not on the rest of the certificate.
        byte[] der = cert.getPublicKey().getEncoded();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(der);
        return base64(hash);
    }

    /** Is the certificate presenting the key the pin was generated from. */
    static boolean ok(X509Certificate leaf, String pin) {
        // Any exception, including a null pin, counts as a mismatch.
        try {
            String got = spki(leaf);
            // Constant-time comparison.
            return MessageDigest.isEqual(
                    got.getBytes("US-ASCII"), pin.getBytes("US-ASCII"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String base64(byte[] b) {
        try {
            // NO_WRAP keeps the result on one line so the byte comparison can match a one-line
            // pin.
            return Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            // Falls back where the Android class is not usable;
            // java.util.Base64 uses the same standard alphabet.
            return java.util.Base64.getEncoder().encodeToString(b);
        }
    }
}
