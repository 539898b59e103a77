/*
 * Part of the stand-in for the Thales payShield 9000 HSM: the DES key, data, MAC and PIN host
 * commands (see PayShield9000StandIn for the identity LMK these work under).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import ru.galtatra.common.Util;

import standin.PayShield9000StandIn.Fields;
import standin.PayShield9000StandIn.HsmError;

/**
 * Dispatches the DES key, data, MAC and PIN commands by their two-letter code to handlers that
 * read fields through Fields and append reply data. Unlike the device, which uses the key type
 * code to pick the LMK pair a key is encrypted under, these handlers read the key type and skip
 * it, because every key here is held as its clear value.
 */
final class DesCommands {
    private DesCommands() {
    }

    static String execute(String code, Fields f, ByteArrayOutputStream out) {
        switch (code) {
            case "A2": return generateComponent(f, out);
            case "A0": return generateKey(f, out);
            case "A8": return exportKey(f, out);
            case "A6": return importKey(f, true, out);
            case "BY": return importKey(f, false, out);
            case "A4": return formKeyFromComponents(f, out);
            case "BW": return translateKey(f, out);
            case "M0": return cryptData(f, true, out);
            case "M2": return cryptData(f, false, out);
            case "M4": return recryptData(f, out);
            case "M6": return mac(f, null, out);
            case "M8": return mac(f, Boolean.TRUE, out);
            case "JA": return randomPin(f, out);
            case "BA": return encryptClearPin(f, out);
            case "JG": return pinToPinBlock(f, out);
            case "CA": return translatePinBlock(f, out);
            case "G0": return translateDukptPinBlock(f, out);
            case "IC": return Scp02.establishSecureChannel(f, out);
            case "IE": return Scp02.prepareApdu(f, out);
            default: return "68";
        }
    }

    /** A key under the identity LMK: scheme letter (U double, T triple) and the clear key in hex. */
    static String lmk(byte[] key) {
        return (key.length == 8 ? "" : key.length == 16 ? "U" : "T") + Des.HEX.formatHex(key);
    }

    private static int keyLength(char scheme) {
        switch (scheme) {
            case 'U': case 'X': return 16;
            case 'T': case 'Y': return 24;
            case 'Z': return 8;
            default: throw new HsmError("26");
        }
    }

    private static String generateComponent(Fields f, ByteArrayOutputStream out) {
        f.str(3); // key type
        f.str(1); // print form
        int length = f.more() && "UTXYZ".indexOf(f.peek()) >= 0 ? keyLength(f.str(1).charAt(0)) : 8;
        byte[] component = Util.generateKey(length);
        PayShield9000StandIn.write(out, lmk(component) + Des.kcv(component));
        return "00";
    }

    private static String generateKey(Fields f, ByteArrayOutputStream out) {
        String mode = f.str(1);
        if ("01AB".indexOf(mode) < 0) {
            throw new HsmError("15");
        }
        f.str(3); // key type
        int length = keyLength(f.str(1).charAt(0));
        byte[] key;
        if ("AB".contains(mode)) {
            f.expect("0");
            f.str(1); // BDK type
            byte[] bdk = f.lmkKey();
            key = Des.ipek(bdk, Des.HEX.parseHex(f.str(15) + "00000"));
        } else {
            key = Util.generateKey(length);
        }
        StringBuilder reply = new StringBuilder(lmk(key));
        if ("1B".contains(mode)) {
            if (f.peek() == ';') {
                f.str(2); // TMK versus ZMK indicator
            }
            byte[] kek = f.lmkKey();
            char scheme = f.str(1).charAt(0);
            if (scheme == 'R') {
                reply.append('R').append(tr31(kek, key, f));
            } else {
                keyLength(scheme);
                reply.append(scheme).append(Des.HEX.formatHex(Des.ecb(true, kek, key)));
            }
        }
        PayShield9000StandIn.write(out, reply + Des.kcv(key));
        return "00";
    }

    /**
     * TR-31 key block, version A (key variant binding), with the header fields that follow "&":
     * key usage, mode of use, key version, exportability and the number of optional blocks.
     */
    private static String tr31(byte[] kbpk, byte[] key, Fields f) {
        String usage = "B1", modeOfUse = "X", version = "00", exportability = "S";
        if (f.more() && f.peek() == '&') {
            f.str(1);
            usage = f.str(2);
            modeOfUse = f.str(1);
            version = f.str(2);
            exportability = f.str(1);
            if (!"00".equals(f.str(2))) {
                throw new HsmError("AB"); // no optional blocks
            }
        }
        byte[] data = new byte[(2 + key.length + 7) / 8 * 8];
        Des.RANDOM.nextBytes(data);
        data[0] = (byte) (key.length * 8 >> 8);
        data[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, data, 2, key.length);
        String header = String.format("A%04d%sT%s%s%s0000", 16 + data.length * 2 + 8, usage, modeOfUse, version, exportability);
        byte[] headerBytes = PayShield9000StandIn.ascii(header);
        byte[] encrypted = Des.cbc(true, Des.xor(kbpk, new byte[] {0x45}), Arrays.copyOf(headerBytes, 8), data);
        byte[] mac = Des.mac(1, Des.xor(kbpk, new byte[] {0x4D}), new byte[8], Util.concatArrays(headerBytes, encrypted));
        return header + Des.HEX.formatHex(encrypted) + Des.HEX.formatHex(mac, 0, 4);
    }

    private static String exportKey(Fields f, ByteArrayOutputStream out) {
        f.str(3); // key type
        if (f.peek() == ';') {
            f.str(2);
        }
        byte[] kek = f.lmkKey();
        byte[] key = f.lmkKey();
        String scheme = f.more() ? f.str(1) : "";
        if (scheme.equals("R")) {
            PayShield9000StandIn.write(out, "R" + tr31(kek, key, f) + Des.kcv(key));
            return "00";
        }
        if (!scheme.isEmpty()) {
            keyLength(scheme.charAt(0));
        }
        String exported = Des.HEX.formatHex(Des.ecb(true, kek, key));
        PayShield9000StandIn.write(out, (key.length == 8 ? "" : scheme) + exported + Des.kcv(key));
        return "00";
    }

    private static String importKey(Fields f, boolean withKeyType, ByteArrayOutputStream out) {
        if (withKeyType) {
            f.str(3);
        }
        byte[] kek = f.lmkKey();
        byte[] key = Des.ecb(false, kek, f.lmkKey());
        PayShield9000StandIn.write(out, lmk(key) + Des.kcv(key));
        return "00";
    }

    private static String formKeyFromComponents(Fields f, ByteArrayOutputStream out) {
        int count = f.dec(1);
        if (count < 2) {
            throw new HsmError("03");
        }
        f.str(3); // key type
        int length = keyLength(f.str(1).charAt(0));
        byte[] key = new byte[length];
        for (int i = 0; i < count; i++) {
            byte[] component = f.lmkKey();
            if (component.length != length) {
                throw new HsmError("27");
            }
            key = Des.xor(key, component);
        }
        PayShield9000StandIn.write(out, lmk(key) + Des.kcv(key));
        return "00";
    }

    /**
     * The key comes back unchanged because the old and new LMK are both the identity here, whereas
     * the device re-encrypts it from the old LMK to the new one.
     */
    private static String translateKey(Fields f, ByteArrayOutputStream out) {
        String mode = f.str(2);
        if (!Arrays.asList("E2", "F2", "FF").contains(mode)) {
            throw new HsmError("15");
        }
        int lengthCode = f.dec(1);
        byte[] key = f.lmkKey();
        if (key.length != 8 * (lengthCode + 1)) {
            throw new HsmError("27");
        }
        f.expect(";");
        f.str(3); // key type
        PayShield9000StandIn.write(out, lmk(key));
        return "00";
    }

    /* ******************************* data ******************************* */

    private static String cipherMode(String code) {
        switch (code) {
            case "00": return "ECB";
            case "01": return "CBC";
            case "02": return "CFB8";
            case "03": return "CFB";
            default: throw new HsmError("02");
        }
    }

    /** The data key: a BDK key type is followed by derivation options and the KSN (DUKPT). */
    private static byte[] dataKey(Fields f) {
        String type = f.str(3);
        byte[] key = f.lmkKey();
        if (type.endsWith("09")) {
            f.str(3); // derivation options
            key = Des.xor(Des.transactionKey(key, f.hexBytes(20)), Des.DATA_VARIANT);
        }
        return key;
    }

    private static byte[] crypt(String mode, boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        if (!"CFB8".equals(mode) && data.length % 8 != 0) {
            throw new HsmError("06");
        }
        return Des.cipher(mode, encrypt, key, iv, data);
    }

    private static byte[] message(Fields f, boolean hex) {
        int length = f.hex(4);
        return hex ? f.hexBytes(length) : f.bytes(length);
    }

    private static void writeMessage(ByteArrayOutputStream out, byte[] data, boolean hex) {
        byte[] field = hex ? PayShield9000StandIn.ascii(Des.HEX.formatHex(data)) : data;
        PayShield9000StandIn.write(out, String.format("%04X", field.length));
        PayShield9000StandIn.write(out, field);
    }

    /** The chaining value after a message: its last cipher block. */
    private static String nextIv(byte[] cipherText) {
        return Des.HEX.formatHex(Arrays.copyOfRange(cipherText, Math.max(0, cipherText.length - 8), cipherText.length));
    }

    private static boolean formatFlag(Fields f, String error) {
        String flag = f.str(1);
        if (!"0".equals(flag) && !"1".equals(flag)) {
            throw new HsmError(error);
        }
        return "1".equals(flag);
    }

    private static String cryptData(Fields f, boolean encrypt, ByteArrayOutputStream out) {
        String mode = cipherMode(f.str(2));
        boolean hexIn = formatFlag(f, "03");
        boolean hexOut = formatFlag(f, "04");
        byte[] key = dataKey(f);
        byte[] iv = "ECB".equals(mode) ? null : f.hexBytes(16);
        byte[] input = message(f, hexIn);
        byte[] result = crypt(mode, encrypt, key, iv, input);
        if (iv != null) {
            PayShield9000StandIn.write(out, nextIv(encrypt ? result : input));
        }
        writeMessage(out, result, hexOut);
        return "00";
    }

    private static String recryptData(Fields f, ByteArrayOutputStream out) {
        String srcMode = cipherMode(f.str(2));
        String dstMode = cipherMode(f.str(2));
        boolean hexIn = formatFlag(f, "03");
        boolean hexOut = formatFlag(f, "04");
        byte[] srcKey = dataKey(f);
        byte[] dstKey = dataKey(f);
        byte[] srcIv = "ECB".equals(srcMode) ? null : f.hexBytes(16);
        byte[] dstIv = "ECB".equals(dstMode) ? null : f.hexBytes(16);
        byte[] input = message(f, hexIn);
        byte[] result = crypt(dstMode, true, dstKey, dstIv, crypt(srcMode, false, srcKey, srcIv, input));
        if (srcIv != null) {
            PayShield9000StandIn.write(out, nextIv(input));
        }
        if (dstIv != null) {
            PayShield9000StandIn.write(out, nextIv(result));
        }
        writeMessage(out, result, hexOut);
        return "00";
    }

    /** M6 generates a MAC; M8 (verify) checks the MAC that follows the message. */
    private static String mac(Fields f, Boolean verify, ByteArrayOutputStream out) {
        if (!"0".equals(f.str(1))) {
            throw new HsmError("02"); // only single block messages
        }
        boolean hex = formatFlag(f, "03");
        int macChars = f.dec(1) == 1 ? 16 : 8;
        int algorithm = f.dec(1);
        int padding = f.dec(1);
        f.str(3); // key type
        byte[] key = f.lmkKey();
        byte[] message = message(f, hex);
        String mac = Des.HEX.formatHex(Des.mac(algorithm, key, new byte[8], Des.pad(message, padding))).substring(0, macChars);
        if (verify != null) {
            return f.str(macChars).equalsIgnoreCase(mac) ? "00" : "01";
        }
        PayShield9000StandIn.write(out, mac);
        return "00";
    }

    /* ******************************* PIN ******************************* */

    private static String randomPin(Fields f, ByteArrayOutputStream out) {
        f.str(12); // account number
        int length = f.more() ? f.dec(2) : 4;
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < length; i++) {
            pin.append(Des.RANDOM.nextInt(10));
        }
        PayShield9000StandIn.write(out, pin.toString());
        return "00";
    }

    /** A clear PIN, F-padded, as the PIN under the identity LMK. */
    private static String clearPin(String field) {
        String pin = field.replaceAll("F+$", "");
        if (!pin.matches("[0-9]{4,12}")) {
            throw new HsmError("24");
        }
        return pin;
    }

    private static String encryptClearPin(Fields f, ByteArrayOutputStream out) {
        String field = f.str(f.b.length - f.pos - 12);
        f.str(12);
        PayShield9000StandIn.write(out, clearPin(field));
        return "00";
    }

    private static int isoFormat(String thalesFormat) {
        switch (thalesFormat) {
            case "01": return 0;
            case "05": return 1;
            case "47": return 3;
            default: throw new HsmError("23");
        }
    }

    private static String pinToPinBlock(Fields f, ByteArrayOutputStream out) {
        byte[] zpk = f.lmkKey();
        int format = isoFormat(f.str(2));
        String pan = f.str(12);
        String pin = clearPin(f.str(f.b.length - f.pos));
        PayShield9000StandIn.write(out, Des.HEX.formatHex(Des.ecb(true, zpk, Des.pinBlock(format, pin, pan))));
        return "00";
    }

    /**
     * A PIN block from one key to another: re-encrypted as it is where the formats are the same,
     * else parsed (error 20 when it can't be) and built anew in the destination format.
     */
    private static void translate(byte[] srcKey, byte[] dstKey, byte[] block, String srcFormat, String dstFormat,
            String pan, ByteArrayOutputStream out) {
        byte[] clear = Des.ecb(false, srcKey, block);
        int pinLength = Character.digit(Des.HEX.formatHex(clear).charAt(1), 16);
        if (!srcFormat.equals(dstFormat)) {
            int dstIso = isoFormat(dstFormat);
            String pin = Des.pinFromBlock(isoFormat(srcFormat), clear, pan);
            if (pin == null) {
                throw new HsmError("20");
            }
            clear = Des.pinBlock(dstIso, pin, pan);
        }
        PayShield9000StandIn.write(out, String.format("%02d", pinLength) + Des.HEX.formatHex(Des.ecb(true, dstKey, clear)) + dstFormat);
    }

    private static String translatePinBlock(Fields f, ByteArrayOutputStream out) {
        byte[] tpk = f.lmkKey();
        byte[] zpk = f.lmkKey();
        // The maximum PIN length is read and never checked here, whereas the device compares the
        // PIN's length against it.
        f.str(2); // maximum PIN length
        byte[] block = f.hexBytes(16);
        String srcFormat = f.str(2);
        String dstFormat = f.str(2);
        translate(tpk, zpk, block, srcFormat, dstFormat, f.str(12), out);
        return "00";
    }

    private static String translateDukptPinBlock(Fields f, ByteArrayOutputStream out) {
        byte[] bdk = f.lmkKey();
        byte[] zpk = f.lmkKey();
        f.str(3); // derivation options
        byte[] key = Des.xor(Des.transactionKey(bdk, f.hexBytes(20)), Des.PIN_VARIANT);
        byte[] block = f.hexBytes(16);
        String srcFormat = f.str(2);
        String dstFormat = f.str(2);
        translate(key, zpk, block, srcFormat, dstFormat, f.str(12), out);
        return "00";
    }
}
