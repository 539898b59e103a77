/*
 * Part of the stand-in for the Thales payShield 9000 HSM and the simulated smart card: the DES
 * arithmetic they share (3DES ciphers, check values, ISO 9797 MACs, ISO PIN blocks, DUKPT keys),
 * done with the JDK's crypto.
 */
package standin;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.galtatra.common.Util;

public final class Des {
    public static final SecureRandom RANDOM = new SecureRandom();
    public static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Des() {
    }

    /** A single, double or triple length key as the 24 bytes of a 3DES key. */
    private static SecretKeySpec tdesKey(byte[] key) {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, key.length);
        System.arraycopy(key, 0, k, key.length, Math.min(8, 24 - key.length));
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        return new SecretKeySpec(k, "DESede");
    }

    /**
     * 3DES in the given mode: ECB, CBC, CFB8 or CFB (64 bits); iv is ignored in ECB.
     */
    public static byte[] cipher(String mode, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DESede/" + mode + "/NoPadding");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if ("ECB".equals(mode)) {
                c.init(op, tdesKey(key));
            } else {
                c.init(op, tdesKey(key), new IvParameterSpec(iv));
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        return cipher("ECB", encrypt, key, null, data);
    }

    public static byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        return cipher("CBC", encrypt, key, iv, data);
    }

    /** Single DES on one block. */
    public static byte[] des(boolean encrypt, byte[] key8, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key8, "DES"));
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Key check value: the key encrypting eight zero bytes, first three bytes in hex. */
    public static String kcv(byte[] key) {
        return HEX.formatHex(ecb(true, key, new byte[8]), 0, 3);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return r;
    }

    /**
     * ISO 9797-1 padding: 0 none (whole blocks only), 1 zeros, 2 0x80 then zeros, 3 a block with the
     * data length in bits, then zeros.
     */
    public static byte[] pad(byte[] data, int method) {
        switch (method) {
            case 0:
                if (data.length % 8 != 0) {
                    throw new IllegalArgumentException("data is not a multiple of 8 bytes");
                }
                return data;
            case 1:
                return Arrays.copyOf(data, data.length == 0 ? 8 : (data.length + 7) / 8 * 8);
            case 2:
                return Util.padData(data, 8, true);
            case 3:
                byte[] withLength = new byte[8 + (data.length + 7) / 8 * 8];
                long bits = data.length * 8L;
                for (int i = 0; i < 8; i++) {
                    withLength[7 - i] = (byte) (bits >>> (8 * i));
                }
                System.arraycopy(data, 0, withLength, 8, data.length);
                return withLength;
            default:
                throw new IllegalArgumentException("padding method " + method);
        }
    }

    /**
     * ISO 9797-1 MAC over padded data. Algorithm 1: 3DES CBC-MAC. Algorithm 3 (retail MAC): single
     * DES CBC under the left key, the last block then decrypted under the second key and encrypted
     * under the third (the left one for a double length key).
     */
    public static byte[] mac(int algorithm, byte[] key, byte[] iv, byte[] padded) {
        if (algorithm == 1) {
            byte[] c = cbc(true, key, iv, padded);
            return Arrays.copyOfRange(c, c.length - 8, c.length);
        }
        if (algorithm != 3) {
            throw new IllegalArgumentException("MAC algorithm " + algorithm);
        }
        byte[] k1 = Arrays.copyOfRange(key, 0, 8);
        byte[] k2 = Arrays.copyOfRange(key, 8, 16);
        byte[] k3 = key.length == 24 ? Arrays.copyOfRange(key, 16, 24) : k1;
        byte[] chain = iv.clone();
        for (int i = 0; i < padded.length; i += 8) {
            chain = des(true, k1, xor(chain, Arrays.copyOfRange(padded, i, i + 8)));
        }
        return des(true, k3, des(false, k2, chain));
    }

    /* ISO 9564-1 PIN blocks; pan12 is the 12 digits of the account number the HSM is given. */

    private static byte[] panBlock(String pan12) {
        return HEX.parseHex("0000" + pan12);
    }

    /** Clear PIN block of ISO format 0, 1 or 3. */
    public static byte[] pinBlock(int isoFormat, String pin, String pan12) {
        StringBuilder b = new StringBuilder().append(isoFormat).append(Integer.toHexString(pin.length())).append(pin);
        while (b.length() < 16) {
            int fill = RANDOM.nextInt(16);
            b.append(isoFormat == 0 ? 'F' : isoFormat == 3 ? "ABCDEF".charAt(fill % 6) : HEX.toHexDigits((byte) fill).charAt(1));
        }
        byte[] block = HEX.parseHex(b);
        return isoFormat == 1 ? block : xor(block, panBlock(pan12));
    }

    /** The PIN in a clear PIN block of ISO format 0, 1 or 3; null when the block is not valid. */
    public static String pinFromBlock(int isoFormat, byte[] clearBlock, String pan12) {
        String b = HEX.formatHex(isoFormat == 1 ? clearBlock : xor(clearBlock, panBlock(pan12)));
        int length = Character.digit(b.charAt(1), 16);
        if (b.charAt(0) != Character.forDigit(isoFormat, 16) || length < 4 || length > 12) {
            return null;
        }
        String pin = b.substring(2, 2 + length);
        String fill = b.substring(2 + length);
        boolean fillOk = isoFormat == 0 ? fill.matches("F*") : isoFormat == 3 ? fill.matches("[A-F]*") : true;
        return pin.matches("[0-9]+") && fillOk ? pin : null;
    }

    /* ANSI X9.24-1 DUKPT (TDES) */

    private static final byte[] KEY_MASK = HEX.parseHex("C0C0C0C000000000C0C0C0C000000000");
    public static final byte[] PIN_VARIANT = HEX.parseHex("00000000000000FF00000000000000FF");
    public static final byte[] DATA_VARIANT = HEX.parseHex("0000000000FF00000000000000FF0000");

    /** Initial PIN encryption key from the BDK and a 10-byte KSN. */
    public static byte[] ipek(byte[] bdk, byte[] ksn) {
        byte[] base = Arrays.copyOf(ksn, 8);
        base[7] &= (byte) 0xE0;
        byte[] left = ecb(true, bdk, base);
        byte[] right = ecb(true, xor(bdk, KEY_MASK), base);
        byte[] key = Arrays.copyOf(left, 16);
        System.arraycopy(right, 0, key, 8, 8);
        return key;
    }

    /** The transaction key of the KSN's counter, derived from the IPEK. */
    public static byte[] transactionKey(byte[] bdk, byte[] ksn) {
        byte[] key = ipek(bdk, ksn);
        int counter = ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
        byte[] register = Arrays.copyOfRange(ksn, 2, 10);
        register[5] &= (byte) 0xE0;
        register[6] = 0;
        register[7] = 0;
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                register[5] |= (byte) (bit >> 16);
                register[6] |= (byte) (bit >> 8);
                register[7] |= (byte) bit;
                key = nonReversibleKey(key, register);
            }
        }
        return key;
    }

    private static byte[] nonReversibleKey(byte[] key, byte[] register) {
        byte[] result = new byte[16];
        System.arraycopy(halfKey(key, register), 0, result, 8, 8);
        System.arraycopy(halfKey(xor(key, KEY_MASK), register), 0, result, 0, 8);
        return result;
    }

    private static byte[] halfKey(byte[] key, byte[] register) {
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(des(true, Arrays.copyOf(key, 8), xor(register, right)), right);
    }
}
