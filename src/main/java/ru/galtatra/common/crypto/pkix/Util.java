/*
 * Packs a KeyUsage bit string into an int; null gives 0.
 */
package ru.galtatra.common.crypto.pkix;

import org.bouncycastle.asn1.x509.KeyUsage;

public final class Util {
    public static int KeyUsageToInt(KeyUsage ku) {
        if (ku != null) {
            byte keyUsages[] = ku.getBytes();
            // A single byte maps to bits 0-7; otherwise the second byte becomes bits 8-15.
            if (keyUsages.length == 1) return keyUsages[0] & 0xff;
            else return ((keyUsages[1] & 0xff) << 8) | (keyUsages[0] & 0xff);
        } else return 0;
    }
}
