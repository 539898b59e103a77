/*
 * Part of the stand-ins for the payShield 9000 HSM and the simulated smart card: GlobalPlatform
 * SCP02 (i=15) as both sides speak it. The HSM side answers the host commands IC (establish the
 * secure channel) and IE (prepare an APDU); the card side (CardSecureChannel) uses the same key
 * derivation, cryptograms and C-MAC.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import ru.galtatra.common.Util;
import standin.PayShield9000StandIn.Fields;
import standin.PayShield9000StandIn.HsmError;

public final class Scp02 {
    public static final int CONSTANT_CMAC = 0x0101;
    public static final int CONSTANT_ENC = 0x0182;
    public static final int CONSTANT_DEK = 0x0181;

    private Scp02() {
    }

    /** Session key: the static key encrypting the constant and the sequence counter in CBC mode. */
    public static byte[] sessionKey(byte[] staticKey, byte[] sequenceCounter, int constant) {
        byte[] data = new byte[16];
        data[0] = (byte) (constant >> 8);
        data[1] = (byte) constant;
        data[2] = sequenceCounter[0];
        data[3] = sequenceCounter[1];
        return Des.cbc(true, staticKey, new byte[8], data);
    }

    /** Card and host cryptograms: 3DES MAC (ISO 9797-1 algorithm 1, padding 2) under S-ENC. */
    public static byte[] cryptogram(byte[] sEnc, byte[] first, byte[] second, byte[] third) {
        byte[] data = Util.concatArrays(Util.concatArrays(first, second), third);
        return Des.mac(1, sEnc, new byte[8], Des.pad(data, 2));
    }

    /** C-MAC: retail MAC (ISO 9797-1 algorithm 3, padding 2) under S-MAC. */
    public static byte[] cmac(byte[] sMac, byte[] icv, byte[] data) {
        return Des.mac(3, sMac, icv, Des.pad(data, 2));
    }

    /** ICV encryption (i=15): the previous C-MAC encrypted with the left half of S-MAC. */
    public static byte[] nextIcv(byte[] sMac, byte[] previousMac) {
        return Des.des(true, Arrays.copyOf(sMac, 8), previousMac);
    }

    /** The header with the secure messaging bit and the length of the data plus the C-MAC. */
    public static byte[] macInput(byte[] header, byte[] plainData) {
        byte[] h = Arrays.copyOf(header, 5);
        h[0] |= 0x04;
        h[4] = (byte) (plainData.length + 8);
        return Util.concatArrays(h, plainData);
    }

    /** Static card keys of the EMV CPS method: ENC, MAC and DEK derived from the KMC and 6 bytes of KDD. */
    public static byte[][] derivedCardKeys(byte[] kmc, byte[] kdd6) {
        byte[][] keys = new byte[3][];
        for (int i = 0; i < 3; i++) {
            byte[] data = new byte[16];
            System.arraycopy(kdd6, 0, data, 0, 6);
            data[6] = (byte) 0xF0;
            data[7] = (byte) (i + 1);
            System.arraycopy(kdd6, 0, data, 8, 6);
            data[14] = 0x0F;
            data[15] = (byte) (i + 1);
            keys[i] = Des.ecb(true, kmc, data);
        }
        return keys;
    }

    /* ********************************* HSM: IC ********************************* */

    static String establishSecureChannel(Fields f, ByteArrayOutputStream out) {
        char method = f.str(1).charAt(0);
        byte[][] cardKeys;
        if (method == '0') {
            byte[] kmc = f.lmkKey();
            cardKeys = derivedCardKeys(kmc, f.bytes(6));
        } else if (method == '1') {
            cardKeys = new byte[][] {f.lmkKey(), f.lmkKey(), f.lmkKey()};
        } else {
            throw new HsmError("05");
        }
        f.str(1); // scheme of the session keys
        byte[] hostChallenge = f.bytes(8);
        byte[] sequenceCounter = f.bytes(2);
        byte[] cardChallenge = f.bytes(6);
        byte[] cardCryptogram = f.bytes(8);
        int end = f.b.length;
        if (end - f.pos >= 4 && f.b[end - 3] == '%') {
            end -= 3; // LMK identifier
        }
        int level = f.b[end - 1] & 0xFF;
        if (level != 0x00 && level != 0x01 && level != 0x03) {
            throw new HsmError("06");
        }

        byte[] sEnc = sessionKey(cardKeys[0], sequenceCounter, CONSTANT_ENC);
        byte[] sMac = sessionKey(cardKeys[1], sequenceCounter, CONSTANT_CMAC);
        byte[] sDek = sessionKey(cardKeys[2], sequenceCounter, CONSTANT_DEK);
        if (!Arrays.equals(cardCryptogram, cryptogram(sEnc, hostChallenge, sequenceCounter, cardChallenge))) {
            throw new HsmError("07");
        }
        byte[] hostCryptogram = cryptogram(sEnc, sequenceCounter, cardChallenge, hostChallenge);
        byte[] header = {(byte) 0x84, (byte) 0x82, (byte) level, 0x00, 0x10};
        byte[] command = Util.concatArrays(header, hostCryptogram);
        PayShield9000StandIn.write(out, command);
        PayShield9000StandIn.write(out, cmac(sMac, new byte[8], command));
        PayShield9000StandIn.write(out, DesCommands.lmk(sEnc) + DesCommands.lmk(sMac) + DesCommands.lmk(sDek));
        return "00";
    }

    /* ********************************* HSM: IE ********************************* */

    static String prepareApdu(Fields f, ByteArrayOutputStream out) {
        f.expect("0");
        int level = f.b[f.pos++] & 0xFF;
        if (level != 0x00 && level != 0x01 && level != 0x03) {
            throw new HsmError("06");
        }
        byte[] sMac = null;
        byte[] icv = null;
        byte[] sEnc = null;
        if (level != 0) {
            sMac = f.lmkKey();
            icv = nextIcv(sMac, f.bytes(8));
            if (!"1".equals(f.str(1))) {
                throw new HsmError("50");
            }
            if (!"0".equals(f.str(1))) {
                throw new HsmError("51");
            }
        }
        if (level == 0x03) {
            sEnc = f.lmkKey();
        }
        byte[] header = f.bytes(4);
        f.expect("1"); // one APDU at most
        int count = f.dec(2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            dataGroup(f, data);
        }
        f.expect(":");
        byte[] plain = data.toByteArray();
        if (plain.length > 255 - (level == 0 ? 0 : 16)) {
            throw new HsmError("55");
        }

        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        if (level == 0) {
            apdu.writeBytes(header);
            apdu.write(plain.length);
            apdu.writeBytes(plain);
        } else {
            byte[] macInput = macInput(header, plain);
            byte[] mac = cmac(sMac, icv, macInput);
            byte[] body = sEnc != null && plain.length > 0 ? Des.cbc(true, sEnc, new byte[8], Des.pad(plain, 2)) : plain;
            apdu.writeBytes(Arrays.copyOf(macInput, 4));
            apdu.write(body.length + 8);
            apdu.writeBytes(body);
            apdu.writeBytes(mac);
        }
        PayShield9000StandIn.write(out, "1");
        PayShield9000StandIn.write(out, apdu.toByteArray());
        PayShield9000StandIn.write(out, ";:");
        return "00";
    }

    /**
     * One data group record: ID (a DGI, framed with its length, unless 0), type, the keys a
     * protected group needs, length and value. Protected values come out under the encryption key.
     */
    private static void dataGroup(Fields f, ByteArrayOutputStream data) {
        byte[] id = f.bytes(2);
        char type = f.str(1).charAt(0);
        if ("01234".indexOf(type) < 0) {
            throw new HsmError("07");
        }
        byte[] decryptionKey = null;
        byte[] iv = null;
        byte[] encryptionKey = null;
        if (type != '0') {
            decryptionKey = f.lmkKey();
            f.expect(";;");
            if (type == '2') {
                iv = f.bytes(8);
            }
            encryptionKey = f.lmkKey();
            f.expect(";");
        }
        int length = ((f.b[f.pos] & 0xFF) << 8) | (f.b[f.pos + 1] & 0xFF);
        f.pos += 2;
        byte[] value = type == '3' ? f.hexBytes(2 * length) : f.bytes(length);
        f.expect(";");
        if (type != '0') {
            byte[] clear = type == '2' ? Des.cbc(false, decryptionKey, iv, value) : Des.ecb(false, decryptionKey, value);
            value = Des.ecb(true, encryptionKey, clear);
        }
        if (id[0] != 0 || id[1] != 0) {
            data.writeBytes(id);
            data.write(value.length);
        }
        data.writeBytes(value);
    }
}
