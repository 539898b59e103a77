/*
 * Part of the stand-in for a GlobalPlatform smart card: the card manager (issuer security domain)
 * as a jcardsim applet. It answers GET DATA (0066 card recognition data, 9F7F CPLC, 00E0 key
 * information), opens the SCP02 secure channel (INITIALIZE UPDATE, EXTERNAL AUTHENTICATE), replaces
 * the card keys (PUT KEY) and accepts INSTALL, LOAD, DELETE and STORE DATA, checking each
 * command's header and data layout; it keeps the AIDs of the loaded files and installed applets
 * for DELETE, but nothing from a loaded CAP is executed. Over T=0 it answers as a T=0 card does:
 * 61xx where a command with data has a response (fetched by GET RESPONSE), 6Cxx where Le is not
 * the length of the response.
 */
package standin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class CardManagerApplet extends Applet {
    public static final byte[] AID = Des.HEX.parseHex("A000000003000000");

    private static final byte[] FCI = Des.HEX.parseHex("6F108408A000000003000000A5049F6501FF");
    /** GlobalPlatform 2.1.1, SCP 02 with i=15. */
    private static final byte[] CARD_RECOGNITION_DATA = Des.HEX.parseHex("6631" + "732F"
            + "06072A864886FC6B01" + "600C060A2A864886FC6B02020101" + "630906072A864886FC6B03" + "640B06092A864886FC6B040215");

    private final byte[] cplc = new byte[45];
    private int nextLoadBlock = -1;
    /** The load file that INSTALL [for load] announced. */
    private byte[] loadFileAid;
    /** AIDs (hex) of the load files and applet instances on the card. */
    private final Set<String> registry = new HashSet<>(Collections.singleton(Des.HEX.formatHex(SimulatedReaders.KEY_INJECTION_APPLET_AID)));
    /** Length of the data the command in process brought. */
    private short received;
    /** The response that 61xx announced, for GET RESPONSE. */
    private byte[] pendingResponse;

    private CardManagerApplet() {
        byte[] head = Des.HEX.parseHex("9F7F2A479050404791831601001234");
        System.arraycopy(head, 0, cplc, 0, head.length);
        byte[] serial = new byte[4];
        Des.RANDOM.nextBytes(serial);
        System.arraycopy(serial, 0, cplc, head.length, 4);
    }

    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new CardManagerApplet().register();
    }

    private static CardSecureChannel channel() {
        return CardSecureChannel.ofCurrentCard();
    }

    @Override
    public boolean select() {
        channel().resetSecurity();
        return true;
    }

    @Override
    public void deselect() {
        channel().resetSecurity();
    }

    @Override
    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            System.arraycopy(FCI, 0, buffer, 0, FCI.length);
            apdu.setOutgoingAndSend((short) 0, (short) FCI.length);
            return;
        }
        byte cla = buffer[ISO7816.OFFSET_CLA];
        byte ins = buffer[ISO7816.OFFSET_INS];
        received = 0;
        if (cla == ISO7816.CLA_ISO7816 && ins == ISO7816.INS_SELECT) {
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
        }
        if (cla == ISO7816.CLA_ISO7816 && ins == (byte) 0xC0) {
            if (pendingResponse == null) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
            byte[] response = pendingResponse;
            pendingResponse = null;
            send(apdu, response);
            return;
        }
        pendingResponse = null;
        if ((cla & (byte) 0xFB) != (byte) 0x80) {
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }
        if (ins == 0x50 || ins == (byte) 0x82) {
            received = (short) (buffer[ISO7816.OFFSET_LC] & 0xFF);
            short length = channel().processSecurity(apdu);
            if (length > 0) {
                send(apdu, Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length));
            }
            return;
        }
        byte[] data = receive(apdu);
        byte p1 = buffer[ISO7816.OFFSET_P1];
        byte p2 = buffer[ISO7816.OFFSET_P2];
        switch (ins) {
            case (byte) 0xCA:
                getData(apdu, (short) (((p1 & 0xFF) << 8) | (p2 & 0xFF)));
                break;
            case (byte) 0xD8:
                putKey(apdu, p1, p2, data);
                break;
            case (byte) 0xE6:
                install(apdu, p1, data);
                break;
            case (byte) 0xE8:
                load(apdu, p1, p2, data);
                break;
            case (byte) 0xE4:
                delete(apdu, p2, data);
                break;
            case (byte) 0xE2:
                break; // STORE DATA: accepted
            default:
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }

    /** The command data, with the C-MAC checked and removed when the channel asks for it. */
    private byte[] receive(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        CardSecureChannel channel = channel();
        boolean secured = (buffer[ISO7816.OFFSET_CLA] & 0x04) != 0;
        if ((channel.getSecurityLevel() & CardSecureChannel.C_MAC) != 0 && !secured) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        short length = apdu.setIncomingAndReceive();
        received = length;
        if (secured) {
            length = (short) (channel.unwrap(buffer, (short) 0, (short) (ISO7816.OFFSET_CDATA + length)) - ISO7816.OFFSET_CDATA);
        }
        return Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
    }

    private void send(APDU apdu, byte[] data) {
        byte[] buffer = apdu.getBuffer();
        if ((APDU.getProtocol() & APDU.PROTOCOL_TYPE_MASK) == APDU.PROTOCOL_T0) {
            if (received > 0) {
                pendingResponse = data;
                ISOException.throwIt((short) (0x6100 | data.length));
            }
            if ((buffer[ISO7816.OFFSET_LC] & 0xFF) != data.length) {
                pendingResponse = data;
                ISOException.throwIt((short) (0x6C00 | data.length));
            }
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        apdu.setOutgoingAndSend((short) 0, (short) data.length);
    }

    private static void requireAuthentication() {
        if ((channel().getSecurityLevel() & CardSecureChannel.AUTHENTICATED) == 0) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
    }

    private void getData(APDU apdu, short tag) {
        switch (tag) {
            case 0x0066:
                send(apdu, CARD_RECOGNITION_DATA);
                break;
            case (short) 0x9F7F:
                send(apdu, cplc);
                break;
            case 0x00E0:
                byte version = channel().getKeyVersion();
                byte[] template = Des.HEX.parseHex("E012C00401008810C00402008810C00403008810");
                template[5] = version;
                template[11] = version;
                template[17] = version;
                send(apdu, template);
                break;
            default:
                ISOException.throwIt((short) 0x6A88);
        }
    }

    /** PUT KEY: new version, then for each key 80 10, the key under the session DEK, and its KCV. */
    private void putKey(APDU apdu, byte p1, byte p2, byte[] data) {
        requireAuthentication();
        CardSecureChannel channel = channel();
        if (p1 != 0 && p1 != channel.getKeyVersion()) {
            ISOException.throwIt((short) 0x6A88);
        }
        if ((p2 & 0x7F) != 1) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        byte[][] keys = new byte[3][];
        int offset = 1;
        for (int i = 0; i < 3; i++) {
            if (data.length < offset + 19 || data[offset] != (byte) 0x80 || data[offset + 1] != 0x10) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            keys[i] = channel.decryptSensitiveData(Arrays.copyOfRange(data, offset + 2, offset + 18));
            offset += 18;
            offset += 1 + (data[offset] & 0xFF);
        }
        if (offset != data.length) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        channel.putKeys(data[0], keys[0], keys[1], keys[2]);
        byte[] response = new byte[10];
        response[0] = data[0];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(Des.HEX.parseHex(Des.kcv(keys[i])), 0, response, 1 + 3 * i, 3);
        }
        send(apdu, response);
    }

    /** Reads the length-prefixed fields of data; SW 6A80 unless they fill it exactly. */
    private static byte[][] fields(byte[] data, int count) {
        byte[][] fields = new byte[count][];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            if (offset >= data.length || offset + 1 + (data[offset] & 0xFF) > data.length) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            fields[i] = Arrays.copyOfRange(data, offset + 1, offset + 1 + (data[offset] & 0xFF));
            offset += 1 + fields[i].length;
        }
        if (offset != data.length) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        return fields;
    }

    private static void checkAid(byte[] aid, boolean mayBeEmpty) {
        if (!(mayBeEmpty && aid.length == 0) && (aid.length < 5 || aid.length > 16)) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    private void install(APDU apdu, byte p1, byte[] data) {
        requireAuthentication();
        if (p1 == 0x02) {
            // for load: load file AID, security domain AID, load file hash, parameters, token
            byte[][] f = fields(data, 5);
            checkAid(f[0], false);
            checkAid(f[1], true);
            loadFileAid = f[0];
            nextLoadBlock = 0;
        } else if (p1 == 0x04 || p1 == 0x0C) {
            // for install (and make selectable): load file, module and instance AIDs, privileges,
            // parameters (C9 TLV), token
            byte[][] f = fields(data, 6);
            checkAid(f[0], false);
            checkAid(f[1], false);
            checkAid(f[2], false);
            if (f[3].length != 1 && f[3].length != 3) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (f[4].length < 2 || f[4][0] != (byte) 0xC9 || f[4][1] != f[4].length - 2) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            registry.add(Des.HEX.formatHex(f[2]));
        } else {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        send(apdu, new byte[] {0x00});
    }

    private void load(APDU apdu, byte p1, byte p2, byte[] data) {
        requireAuthentication();
        if (nextLoadBlock < 0 || (p2 & 0xFF) != nextLoadBlock) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        if ((p1 != 0x00 && p1 != (byte) 0x80) || data.length == 0 || (nextLoadBlock == 0 && data[0] != (byte) 0xC4)) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        nextLoadBlock = p1 == 0 ? nextLoadBlock + 1 : -1;
        if (p1 != 0) {
            registry.add(Des.HEX.formatHex(loadFileAid));
        }
        send(apdu, new byte[] {0x00});
    }

    private void delete(APDU apdu, byte p2, byte[] data) {
        requireAuthentication();
        if ((p2 != 0x00 && p2 != (byte) 0x80) || data.length < 2 || data[0] != 0x4F || data[1] != data.length - 2) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        if (!registry.remove(Des.HEX.formatHex(data, 2, data.length))) {
            ISOException.throwIt((short) 0x6A88);
        }
        send(apdu, new byte[] {0x00});
    }
}
