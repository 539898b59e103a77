/*
 * Part of the stand-in for a GlobalPlatform smart card: the card's side of an SCP02 (i=15) secure
 * channel, implementing the card API's org.globalplatform.SecureChannel. It holds the security
 * domain's static keys and key version; the card manager applet and the applets share it through
 * GPSystem.getSecureChannel().
 */
package standin;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import org.globalplatform.SecureChannel;

import com.licel.jcardsim.base.SimulatorSystem;

import ru.galtatra.common.Util;

public class CardSecureChannel implements SecureChannel {
    public static final byte AUTHENTICATED = (byte) 0x80;
    public static final byte C_MAC = 0x01;
    public static final byte C_DECRYPTION = 0x02;

    /** The channel of each simulated card, by the card's jcardsim runtime. */
    private static final Map<Object, CardSecureChannel> CARDS = Collections.synchronizedMap(new WeakHashMap<>());

    private final byte[] kdd = new byte[10];
    private byte keyVersion;
    private byte[][] keys;
    private final byte[] sequenceCounter = new byte[2];

    private byte[] hostChallenge;
    private byte[] cardChallenge;
    private byte[] sEnc;
    private byte[] sMac;
    private byte[] sDek;
    private byte[] lastMac;
    private byte level;

    public CardSecureChannel(byte keyVersion, byte[] enc, byte[] mac, byte[] dek) {
        Des.RANDOM.nextBytes(kdd);
        putKeys(keyVersion, enc, mac, dek);
    }

    public static void install(Object cardRuntime, CardSecureChannel channel) {
        CARDS.put(cardRuntime, channel);
    }

    /** The channel of the card whose applet is running now. */
    public static CardSecureChannel ofCurrentCard() {
        return CARDS.get(SimulatorSystem.instance());
    }

    public byte getKeyVersion() {
        return keyVersion;
    }

    /** New static keys and version (PUT KEY). */
    public void putKeys(byte version, byte[] enc, byte[] mac, byte[] dek) {
        keyVersion = version;
        keys = new byte[][] {enc, mac, dek};
    }

    /** Key data sent under the session DEK. */
    public byte[] decryptSensitiveData(byte[] data) {
        if (sDek == null) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        return Des.ecb(false, sDek, data);
    }

    @Override
    public short processSecurity(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        short length = apdu.setIncomingAndReceive();
        byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
        switch (buffer[ISO7816.OFFSET_INS]) {
            case 0x50:
                return initializeUpdate(buffer, data);
            case (byte) 0x82:
                externalAuthenticate(buffer, data);
                return 0;
            default:
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                return 0;
        }
    }

    private short initializeUpdate(byte[] buffer, byte[] data) {
        resetSecurity();
        byte p1 = buffer[ISO7816.OFFSET_P1];
        if (buffer[ISO7816.OFFSET_CLA] != (byte) 0x80 || data.length != 8) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        if (p1 != 0 && p1 != keyVersion) {
            ISOException.throwIt((short) 0x6A88);
        }
        int counter = ((sequenceCounter[0] & 0xFF) << 8 | (sequenceCounter[1] & 0xFF)) + 1;
        sequenceCounter[0] = (byte) (counter >> 8);
        sequenceCounter[1] = (byte) counter;
        hostChallenge = data;
        cardChallenge = new byte[6];
        Des.RANDOM.nextBytes(cardChallenge);
        sEnc = Scp02.sessionKey(keys[0], sequenceCounter, Scp02.CONSTANT_ENC);
        sMac = Scp02.sessionKey(keys[1], sequenceCounter, Scp02.CONSTANT_CMAC);
        byte[] cryptogram = Scp02.cryptogram(sEnc, hostChallenge, sequenceCounter, cardChallenge);

        short offset = ISO7816.OFFSET_CDATA;
        System.arraycopy(kdd, 0, buffer, offset, 10);
        buffer[offset + 10] = keyVersion;
        buffer[offset + 11] = 0x02;
        System.arraycopy(sequenceCounter, 0, buffer, offset + 12, 2);
        System.arraycopy(cardChallenge, 0, buffer, offset + 14, 6);
        System.arraycopy(cryptogram, 0, buffer, offset + 20, 8);
        return 28;
    }

    private void externalAuthenticate(byte[] buffer, byte[] data) {
        if (hostChallenge == null) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        byte p1 = buffer[ISO7816.OFFSET_P1];
        byte[] command = Arrays.copyOf(buffer, ISO7816.OFFSET_CDATA + 8);
        byte[] hostCryptogram = Arrays.copyOf(data, 8);
        byte[] mac = Arrays.copyOfRange(data, 8, data.length);
        byte[] challenge = hostChallenge;
        hostChallenge = null;
        if (data.length != 16 || !Arrays.equals(hostCryptogram, Scp02.cryptogram(sEnc, sequenceCounter, cardChallenge, challenge))) {
            resetSecurity();
            ISOException.throwIt((short) 0x6300);
        }
        if (!Arrays.equals(mac, Scp02.cmac(sMac, new byte[8], command))) {
            resetSecurity();
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        // SCP02 also defines R-MAC security levels (10, 11 and 13); this stub refuses them with
        // 6A86, so getSecurityLevel never reports an R-MAC bit.
        if (p1 != 0x00 && p1 != C_MAC && p1 != (C_MAC | C_DECRYPTION)) {
            resetSecurity();
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        sDek = Scp02.sessionKey(keys[2], sequenceCounter, Scp02.CONSTANT_DEK);
        lastMac = mac;
        level = (byte) (AUTHENTICATED | p1);
    }

    @Override
    public byte getSecurityLevel() {
        return level;
    }

    /**
     * Checks and strips the C-MAC of the command in the buffer and decrypts its data where the
     * level asks; returns the length of header and plain data.
     */
    @Override
    public short unwrap(byte[] buffer, short offset, short length) {
        if ((level & C_MAC) == 0) {
            return length;
        }
        int lc = buffer[offset + ISO7816.OFFSET_LC] & 0xFF;
        if (lc < 8 || length != ISO7816.OFFSET_CDATA + lc) {
            resetSecurity();
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        }
        byte[] header = Arrays.copyOfRange(buffer, offset, offset + ISO7816.OFFSET_CDATA);
        byte[] body = Arrays.copyOfRange(buffer, offset + ISO7816.OFFSET_CDATA, offset + ISO7816.OFFSET_CDATA + lc - 8);
        byte[] mac = Arrays.copyOfRange(buffer, offset + ISO7816.OFFSET_CDATA + lc - 8, offset + length);
        byte[] plain = body;
        if ((level & C_DECRYPTION) != 0 && body.length > 0) {
            plain = Util.unpadData(Des.cbc(false, sEnc, new byte[8], body));
        }
        if (!Arrays.equals(mac, Scp02.cmac(sMac, Scp02.nextIcv(sMac, lastMac), Scp02.macInput(header, plain)))) {
            resetSecurity();
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        lastMac = mac;
        System.arraycopy(plain, 0, buffer, offset + ISO7816.OFFSET_CDATA, plain.length);
        buffer[offset + ISO7816.OFFSET_LC] = (byte) plain.length;
        return (short) (ISO7816.OFFSET_CDATA + plain.length);
    }

    /** No response security (R-MAC) in this stand-in: the data goes out as it is. */
    @Override
    public short wrap(byte[] buffer, short offset, short length) {
        return length;
    }

    @Override
    public void resetSecurity() {
        level = 0;
        sEnc = null;
        sMac = null;
        sDek = null;
        lastMac = null;
    }
}
