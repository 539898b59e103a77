package ru.galtatra.common.smartcard.globalplatform;

import java.util.Arrays;

import ru.galtatra.common.Util;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.tlv.TLV;
import ru.galtatra.common.tlv.Tag;

/**
 * The constructor throws SmartCardException unless tags 73/06, 73/60/06 and 73/64/06 begin with
 * the GlobalPlatform OID plus suffix 01, 02 and 04.
 */
public class GpCardInfo
{
	public static final String gpOID = "2A864886FC6B";

	/**
	 * Card information parsed from the Card Recognition Data (GET DATA 0x0066)
	 * and completed with the CPLC data afterwards.
	 */

    // Card unique ID, taken from CPLC
    public byte[] cplc;

    // Global Platform version // comes from tag 0x73/0x60
    public byte[] gp_version;

    // Security Channel version // byte from tag 0x73/0x64
    public byte scp_version;

    // SCP (Secure Channel Protocol) option // byte from tag 0x73/0x64
    public byte scp_option;

    public GpCardInfo(byte[] data) throws SmartCardException {

	    TLV tlv = new TLV(data);
	    TLV tlv_73 = tlv.findTag( new Tag(new byte[] { 0x73 }), null);

        byte[] value;
        String s;

        //TAG 7306
        // Check that this is Global Platform card
        value = getTlvData(tlv, new byte[]{0x73, 0x06});
        // The OID hex is 6 bytes, and the suffix makes 7. So s.length() / 2 = 7 is the prefix
        // length compared below.
        s = gpOID + "01";
        if (!Arrays.equals(value, Util.hexStringToByteArray(s)))
            throw new SmartCardException("Non Glogal Platform card is not supported!");

        //TAG 6006
        // Global Platform Version
        value = getTlvData(tlv_73, new byte[]{0x60, 0x06});
        s = gpOID + "02";
        if (value == null || !Arrays.equals(Arrays.copyOf(value, s.length() / 2), Util.hexStringToByteArray(s)))
            throw new SmartCardException("Non Glogal Platform card is not supported!");
        // The version is whatever follows the 7-byte prefix and may be empty.
        gp_version = Arrays.copyOfRange(value, s.length() / 2, value.length);

        //TAG 6406
        // SCP version
        value = getTlvData(tlv_73, new byte[]{0x64, 0x06});
        s = gpOID + "04";
        if(value == null || !Arrays.equals(Arrays.copyOf(value, s.length() / 2), Util.hexStringToByteArray(s)))
            throw new SmartCardException("Non Glogal Platform card is not supported!");
        byte[] scp = Arrays.copyOfRange(value, s.length() / 2, value.length);
        // At least version and option must follow the prefix. A 9-byte value gives scp_version =
        // value[7] and scp_option = value[8].
        if (scp.length < 2)
            throw new SmartCardException("Invalid SCP info");
        scp_version = scp[0];
        scp_option = scp[1];
    }

    /**
     * Descends one single-byte tag per level. Returns null when any level is absent.
     */
    private byte[] getTlvData(TLV root, byte[] path) {
        TLV current = root;
        int i = 0;
        while (current != null && i < path.length) {
            current = current.findTag(new Tag(new byte[]{path[i++]}), null);
        }

        if (current != null && i == path.length)
            return current.valueAsByteArray();
        else
            return null;
    }
}
