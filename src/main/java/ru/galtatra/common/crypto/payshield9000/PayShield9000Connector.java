/*
 * Builds payShield 9000 host commands as ASCII text or byte buffers, sends each one through the
 * RealHsmBase held by the connector, and reads fixed-offset fields out of the reply. Most
 * operations follow the same path. They assemble a command that begins with its two-letter code
 * and pass it to Exchange, which wraps it in an HsmRequestData and returns the first reply decoded
 * from hex. They then call validateResponse, which checks that the reply code is the request code
 * with its second letter advanced by one, turns a nonzero two-character error code into an
 * exception, and strips those four characters. The one-letter key scheme placed before each key
 * comes from getKeySchemeLiteral, chosen by key length and format. The static HsmRequestCode and
 * HsmResponseCode fields are overwritten by validateResponse and shared by all instances.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.CipherMode;
import ru.galtatra.common.crypto.PaddingMode;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.ExportFormat;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyLength;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyType;
import ru.galtatra.common.crypto.payshield9000.net.HsmRequestData;
import ru.galtatra.common.crypto.payshield9000.net.HsmResponseCollection;
import ru.galtatra.common.crypto.payshield9000.net.HsmResponseData;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;
import ru.galtatra.common.tlv.TLV;

/**
 * Коннектор к HSM Thales payShield 9000
 */
public final class PayShield9000Connector implements IPayShield9000 {

    private static final Logger LOG = LoggerFactory.getLogger(PayShield9000Connector.class);
    /**
     * Transport used by Exchange for every request; establishSmartCardSecureChannel also reads its
     * LMK identifier from it when it is not null.
     */
    RealHsmBase realHSM;
    /**
     * Passed to KeyType.toString wherever a key-type code is written into a command, so it selects
     * the form of that code the HSM receives; TranslateDesKeyFromLmkToLmk passes its own flag
     * instead.
     */
    private boolean enablePciCompliance = false;
    /**
     * Fixed PIN width for EncryptClearPin: shorter PINs are padded with 'F' up to it and longer
     * ones are refused; nothing in this class changes it.
     */
    private int maxPinLength = 5; 

    /* *************************** Diagnostic values ************************** */
    public static String HsmRequestCode = "";
    /**
     * Both diagnostic fields are static, so every connector instance writes the same pair.
     * validateResponse sets HsmRequestCode to the request's two-letter code and HsmResponseCode to
     * "00", to "FF" on a code mismatch, or to the reply's command code on an HSM error;
     * validateResponseImport and VerifyMac leave both untouched.
     */
    public static String HsmResponseCode = "";
    /* ************************************************************************ */

    public PayShield9000Connector(RealHsmBase realHSM) {
        // Defaults PCI compliance to off, so key-type codes are rendered with enablePciCompliance
        // false.
        this(realHSM, false);
    }

    /**
     * Stores the transport and the PCI flag only; nothing is sent to the HSM until an operation is
     * called.
     */
    public PayShield9000Connector(RealHsmBase realHSM, boolean enablePciCompliance) {
        this.realHSM = realHSM;
        this.enablePciCompliance = enablePciCompliance;
    }

    /**
     * Sends B2, then the data length as four hex characters, then the data itself; 10 bytes give
     * the length field "000A". Returns the reply body after the command and error codes.
     */
    @Override
    public byte[] echo(byte[] s) throws PayShield9000Exception, IOException {
        byte request[] = new byte[6 + s.length];
        System.arraycopy("B2".getBytes(), 0, request, 0, 2);
        System.arraycopy(Util.intInHexToAsciiString(s.length, 4).getBytes(), 0, request, 2, 4);
        System.arraycopy(s, 0, request, 6, s.length);

        return validateResponse(request, Exchange(request));
    }

    /**
     * Sends the bare NC command and returns the reply body after the four-character header,
     * decoded with the platform default charset.
     */
    public String performDiagnostic(int lmkId) throws PayShield9000Exception, IOException {

        byte[] command = "NC".getBytes();
        return new String(validateResponse(command, Exchange(command)));
    }


    /**
     * Sends NO01 and maps the first character of the reply body, read as a decimal digit, to a
     * PciHsmComplianceStatus; a non-digit there makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public PciHsmComplianceStatus RetrievePciHsmComplianceStatus()
            throws IOException, PayShield9000Exception {

        byte[] command = "NO01".getBytes();
        byte[] response = validateResponse(command, Exchange(command));
        return PciHsmComplianceStatus.fromCode(Integer.parseInt(new String(response, 0, 1)));
    }

    /**
     * Sends PA followed by the caller's format text unchanged. The reply body is discarded, so the
     * only outcome is success or a PayShield9000Exception from validateResponse.
     */
    @Override
    public void SetPrintFormat(String format) throws PayShield9000Exception, IOException {
        String command = "PA";
        command += format;
        validateResponse(command.getBytes(), Exchange(command.getBytes()));

    }

    /**
     * Delegates with component number and total both 0, so no component label is appended and the
     * print layout is the plain value-and-KCV one.
     */
    @Override
    public PayShield9000Key GenerateComponent(
            PayShield9000Key.KeyType genKeyType,
            PayShield9000Key.KeyLength genKeyLength) throws PayShield9000Exception, IOException {

        return GenerateComponent(genKeyType, genKeyLength, 0, 0);
    }

    /**
     * Issues A2 to generate a key component under the LMK and have it printed, after first sending
     * PA so that the HSM prints with the matching layout.
     */
    @Override
    public PayShield9000Key GenerateComponent(
            PayShield9000Key.KeyType genKeyType,
            PayShield9000Key.KeyLength genKeyLength,
            int componentNumber, int totalComponentsAmount) throws PayShield9000Exception, IOException {

        // Print layout sent to the HSM; when a component number is given, a component-number line
        // is put in front of it.
        String printFormat = ">LValue: ^P>LKCV: ^T>L>F>";
        String command = "A2";
        command += PayShield9000Key.KeyType.toString(genKeyType, enablePciCompliance);
        command += "2"; // Form in which key is to be printed
        // Scheme letter for the LMK-encrypted result; single length is allowed here and yields an
        // empty letter.
        command += getLmkSchemeLiteral(genKeyLength);
        // Number and total are appended as decimal text, so 2 and 3 give "2 of 3". A total without
        // a number is ignored because its check sits inside the number check.
        if (componentNumber > 0) {
            command += String.format("%d", componentNumber);
            if (totalComponentsAmount > 0) {
                command += String.format(" of %d", totalComponentsAmount);
            }
            printFormat = ">LComponent No: ^0" + printFormat;
        }

        // PA goes out as its own exchange before A2, so the print layout is set before the
        // generate command reaches the HSM.
        SetPrintFormat(printFormat);

        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedComponent = new PayShield9000Key();
        generatedComponent.Type = genKeyType;
        generatedComponent.Length = genKeyLength;

        // The reply body is [scheme letter][key under LMK][6-character KCV]. A single-length key
        // carries no scheme letter, matching the empty literal from getLmkSchemeLiteral, so
        // prefixLength is 0; otherwise it is 1. With a 32-character key, the key occupies
        // positions 1–32 and the KCV 33–38.
        int encryptedKeyLength = PayShield9000Key.KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        generatedComponent.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedComponent.KCV = new String(response, kcvOffset, 6);
        // The component exists only under the LMK, so no export format applies.
        generatedComponent.ExpFormat = PayShield9000Key.ExportFormat.NONE;

        return generatedComponent;
    }

    /**
     * Same A2 flow, but the caller supplies the print layout and the field text appended to the
     * command. A null layout skips the PA exchange and leaves whatever layout the HSM already has.
     */
    @Override
    public PayShield9000Key GenerateComponent(
            PayShield9000Key.KeyType genKeyType,
            PayShield9000Key.KeyLength genKeyLength,
            String printFormat,
            String printFields) throws PayShield9000Exception, IOException {

        String command = "A2";
        command += PayShield9000Key.KeyType.toString(genKeyType, enablePciCompliance);
        command += "2"; // Form in which key is to be printed
        command += getLmkSchemeLiteral(genKeyLength);
        if (printFields != null) {
            command += printFields;
        }
        if (printFormat != null) {
            SetPrintFormat(printFormat);
        }

        // Reply parsing is identical to the numbered overload: a scheme letter only for non-single
        // keys, then the key, then a 6-character KCV.
        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedComponent = new PayShield9000Key();
        generatedComponent.Type = genKeyType;
        generatedComponent.Length = genKeyLength;

        int encryptedKeyLength = PayShield9000Key.KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        generatedComponent.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedComponent.KCV = new String(response, kcvOffset, 6);
        generatedComponent.ExpFormat = PayShield9000Key.ExportFormat.NONE;

        return generatedComponent;
    }

    /**
     * Plain generation under the LMK only: no master key and no export key, which the 5-argument
     * overload forwards as NONE.
     */
    @Override
    public PayShield9000Key GenerateKey(
            KeyType genKeyType,
            KeyLength genKeyLength) throws PayShield9000Exception, IOException {

        return GenerateKey(genKeyType, genKeyLength, KeyType.NONE, null, PayShield9000Key.ExportFormat.NONE);
    }

    /**
     * Issues A0 to generate a key, or to derive an IPEK from a BDK and a KSN, and optionally to
     * return a second copy under a ZMK or TMK. All arguments are checked before any exchange. The
     * command is then built in the order mode flag, key-type code, LMK scheme, derivation fields
     * and export fields.
     */
    @Override
    public PayShield9000Key GenerateKey(
            KeyType genKeyType,
            KeyLength genKeyLength,
            KeyType masterKeyType,
            String masterKeyBlob,
            String diversificationData,
            KeyType exportKeyType,
            String exportKeyBlob,
            ExportFormat exportFormat) throws PayShield9000Exception, IOException {
        
        boolean isExport = false;

        // Only a ZMK or TMK may protect an exported copy, and it needs both a key blob and a
        // format other than NONE; KeyType.NONE means no export, and any other type is refused.
        if (exportKeyType == KeyType.ZMK || exportKeyType == KeyType.TMK) {
            if (exportKeyBlob == null || exportKeyBlob.isEmpty()) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Exporting key not specified");
            }
            if (exportFormat == ExportFormat.NONE) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Export format not specified");
            }
            isExport = true;
        } else if (exportKeyType != KeyType.NONE) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Invalid exporting key type");
        }

        String command = "A0";
        
        if (genKeyType == KeyType.IPEK) {
            if (masterKeyBlob == null || masterKeyBlob.isEmpty() || diversificationData == null || diversificationData.isEmpty()) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Master key OR diversification data NOT specified");
            }
            // IPEK mode flags are A for derive-only and B for derive-and-export; other key types
            // use 0 and 1.
            command += isExport ? "B" : "A";
        } else {
            // Concatenating a null String appends the text "null", which the following check
            // detects and reports as an inconsistent mode.
            command += isExport ? "1" : (exportKeyType == KeyType.NONE ? "0" : null);
            if (command.endsWith("null")) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Inconsistent Mode of key generating");
            }
        }
        
        command += PayShield9000Key.KeyType.toString(genKeyType, enablePciCompliance); // Key-Type Code
        
        // Single length is refused for the generated key's LMK scheme.
        command += getLmkSchemeLiteral(genKeyLength, false);
        
        if (genKeyType == KeyType.IPEK) {
            command += "0"; //  Always equals to ZERO for IPEK
            
            // The master key type selects the BDK type digit 1, 2 or 3; any other type throws
            // before the exchange.
            switch(masterKeyType) {
                case BDK_TYPE_1:
                    command += "1";
                    break;
                case BDK_TYPE_2:
                    command += "2";
                    break;
                case BDK_TYPE_3:
                    command += "3";
                    break;
                    default:
                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                            "Invalid type of the master key");
            }
            // The BDK's scheme letter comes from its blob length, with single length refused.
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(masterKeyBlob.length()), false);
            command += masterKeyBlob;
            
            // The KSN must be 2 to 15 characters: the parity check below reads its last two
            // characters, and the field is padded to 15.
            if (diversificationData.length() > 15) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "KSN is too long");
            }
            
            if (diversificationData.length() < 2) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "KSN is too short");
            }
            
            // The last two characters are decoded as one hex byte. For "…A2" the byte is 0xA2,
            // whose low bit is 0, so it passes; "…A1" throws.
            byte lastByteOfKSN = Util.hexStringToByteArray(
                    diversificationData.substring(diversificationData.length() - 2, diversificationData.length()))[0];
            if (lastByteOfKSN % 2 != 0) { // transaction counter should be even
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Last digit of KSN must be even");
            }
            
            // fill left side of diversificationData with padding characters (F)
            if (diversificationData.length() < 15) {
                // Example: a 12-character KSN "987654321000" gets three 'F' characters in front,
                // giving "FFF987654321000".
                command += new String(new char[15 - diversificationData.length()]).replace('\0', 'F');
            }
            command += diversificationData;
            
        }
        
        // Export fields are the optional TMK indicator, the export key's scheme letter and blob,
        // and then the scheme letter for the exported copy in the requested format, with single
        // length refused.
        if (isExport) {
            if (exportKeyType == KeyType.TMK) command += ";1"; // TMK versus LMK indicator
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(exportKeyBlob.length()));
            command += exportKeyBlob;
            command += getKeySchemeLiteral(genKeyLength, exportFormat, false);
        }

        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedKey = new PayShield9000Key();
        generatedKey.Type = genKeyType;
        generatedKey.Length = genKeyLength;

        int encryptedKeyLength = PayShield9000Key.KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        generatedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        if (isExport) {
            // An exported key adds a second block laid out as [scheme letter][key], so the KCV
            // moves past both blocks. For a 32-character key, the LMK copy is at 1–32, the
            // exported copy at 34–65 and the KCV at 66–71. A TR-31 block ("R" + block) runs up to
            // the KCV at the end.
            int expOffset = kcvOffset + (exportFormat == ExportFormat.TR_31 ? 1 : prefixLength);
            int expLength = exportFormat == ExportFormat.TR_31 ? response.length - 6 - expOffset : encryptedKeyLength;
            generatedKey.KeyUnderEXP = new String(response, expOffset, expLength);
            kcvOffset = expOffset + expLength;
        }
        // Without export the KCV directly follows the LMK copy; with export, kcvOffset has already
        // been moved past the exported block.
        generatedKey.KCV = new String(response, kcvOffset, 6);
        generatedKey.ExpFormat = exportFormat;

        return generatedKey;
    }
    /**
     * Generation without IPEK derivation. It passes master key NONE and null master blob and
     * diversification data, so an IPEK request through this overload fails the master-key check.
     */
    @Override
    public PayShield9000Key GenerateKey(
            KeyType genKeyType,
            KeyLength genKeyLength,
            KeyType exportKeyType,
            String exportKeyBlob,
            ExportFormat exportFormat) throws PayShield9000Exception, IOException {

        return GenerateKey(genKeyType, genKeyLength, KeyType.NONE, null, null, exportKeyType, exportKeyBlob, exportFormat);
    }

    /**
     * Issues A8 to re-encrypt a key held under the LMK under a ZMK or TMK. The exported key's
     * length, and every scheme letter that depends on it, is inferred from the blob's character
     * count through KeyLength.fromDoubleInt.
     */
    @Override
    public PayShield9000Key ExportKey(
            KeyType genKeyType,
            String genKeyBlob,
            KeyType exportKeyType,
            String exportKeyBlob,
            ExportFormat exportFormat,
            int keyVersion
    ) throws PayShield9000Exception, IOException {

        String command = "A8";
        command += PayShield9000Key.KeyType.toString(genKeyType, enablePciCompliance); // Key-Type Code
        if (exportKeyType == KeyType.TMK) {
            command += ";1"; // delimiter + TMK versus LMK indicator
        }
        // The protecting key's scheme letter and blob come first, then the key being exported,
        // then the scheme letter of the requested export format.
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(exportKeyBlob.length()));
        command += exportKeyBlob;
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(genKeyBlob.length()));
        command += genKeyBlob;
        command += getKeySchemeLiteral(KeyLength.fromDoubleInt(genKeyBlob.length()), exportFormat);

        // GISKE adds key-block attributes after '&': a two-character usage code chosen by key
        // type, with TEK and TAK sharing one, then the key version and a closing 'A'. keyVersion
        // is reduced modulo 100, so version 123 becomes 23 before it is formatted to two
        // characters.
        if (exportFormat == ExportFormat.GISKE) {
            command += "&";
            // Export Key Type Code
            switch (genKeyType) {
                case TMK:
                    command += "K0";
                    break;
                case TEK:
                    command += "30";
                    break;
                case TAK:
                    command += "30";
                    break;
                case TPK:
                    command += "P0"; // PEK
                    break;
                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Trying to use unsupported key role for GISKE - " + genKeyType.toString());
            }
            // TR-31 key-version code
            command += Util.intInDecToAsciiString(keyVersion % 100, 2);
            command += "A";
        }

        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        // KeyUnderLMK is the input blob unchanged; only the exported form comes from the reply.
        PayShield9000Key exportedKey = new PayShield9000Key();
        exportedKey.Type = genKeyType;
        exportedKey.Length = KeyLength.fromDoubleInt(genKeyBlob.length());
        exportedKey.KeyUnderLMK = genKeyBlob;

        int encryptedKeyLength = genKeyBlob.length();
        int prefixLength = exportedKey.Length == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;

        // The GISKE branch reads a fixed 120 characters after the scheme letter and leaves KCV and
        // ExpFormat unset on the returned key.
        if (exportFormat == ExportFormat.GISKE) {
            // Если используется NL схема шифрования для защиты ключа, hsm сам закодит его в ASCII-HEX.
            // Поэтому пришедшие данные надо закодировать в ASCII-HEX.
            // На выходе из этой функции ожидается уже закодированный ключ.
            exportedKey.KeyUnderEXP = Util.byteArrayToHexString(new String(response, 1, 120).getBytes());
        } else {
            // A TR-31 block ("R" + block) runs up to the KCV at the end.
            int expOffset = exportFormat == ExportFormat.TR_31 ? 1 : prefixLength;
            // In the other formats, the exported key starts at 0 or 1 depending on the scheme
            // letter, and the KCV follows it. For a 32-character key in X9.17 form, the key spans
            // 1–32 and the KCV 33–38.
            int expLength = exportFormat == ExportFormat.TR_31 ? response.length - 6 - expOffset : encryptedKeyLength;
            int kcvOffset = expOffset + expLength;

            exportedKey.KeyUnderEXP = new String(response, expOffset, expLength);
            exportedKey.KCV = new String(response, kcvOffset, 6);
            exportedKey.ExpFormat = exportFormat;
        }

        return exportedKey;
    }

    /**
     * Imports a key from ZMK protection into LMK protection. A ZMK itself goes through BY, which
     * takes no key-type code and no trailing LMK scheme. Every other type uses A6 with its
     * key-type code and ends with the result's LMK scheme letter, with single length refused. The
     * reply is checked by validateResponseImport, which also accepts error code 01.
     */
    @Override
    public PayShield9000Key ImportKey(
            KeyType importKeyType,
            String importKeyBlob,
            ExportFormat importFormat,
            String zmkKeyBlob) throws PayShield9000Exception, IOException {

        String command = "";
        if (importKeyType == KeyType.ZMK) {
            command = "BY";
        } else {
            command = "A6";
            command += PayShield9000Key.KeyType.toString(importKeyType, enablePciCompliance); // Key-Type Code
        }
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(zmkKeyBlob.length()));
        command += zmkKeyBlob;
        // The import scheme letter comes from importFormat and the imported blob's length: TR-31
        // always gives R, and X9.17 gives Z, X or Y by length.
        command += getKeySchemeLiteral(KeyLength.fromDoubleInt(importKeyBlob.length()), importFormat);
        command += importKeyBlob;

        if (importKeyType != KeyType.ZMK) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(importKeyBlob.length()), false);
        }

        byte[] response = validateResponseImport(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key importedKey = new PayShield9000Key();
        importedKey.Type = importKeyType;
        importedKey.Length = KeyLength.fromDoubleInt(importKeyBlob.length());
        importedKey.KeyUnderEXP = importKeyBlob;
        importedKey.ExpFormat = importFormat;

        int encryptedKeyLength = importKeyBlob.length();
        int prefixLength = importedKey.Length == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;
        int kcvOffset = prefixLength + encryptedKeyLength;

        // The reply body is [scheme letter unless single][key under LMK][KCV], with the key length
        // taken from the imported blob's character count.
        importedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        importedKey.KCV = new String(response, kcvOffset, 6);

        return importedKey;
    }

    /**
     * Issues A4 to combine 2 to 9 LMK-encrypted components of equal length into one key. The range
     * keeps the component count to one decimal digit. Each component is preceded by its own scheme
     * letter, which is empty for single length, while the result's scheme letter refuses single
     * length.
     */
    @Override
    public PayShield9000Key CreateKeyFromComponents(
            KeyType genKeyType,
            String[] components) throws PayShield9000Exception, IOException {

        if (components.length < 2 || components.length > 9) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                "Invalid number of components, must be 2-9.");
        }

        // Every component must match the first one's character count, because a single KeyLength
        // derived from that count is used for every scheme letter and for the result.
        int keyLen = components[0].length();
        for (int i = 1; i < components.length; i++) {
            if (components[i].length() != keyLen) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Invalid component length. All components must be of the same length");
            }
        }
        KeyLength genKeyLength = KeyLength.fromDoubleInt(keyLen);

        String command = "A4";
        command += String.format("%d", components.length);
        command += PayShield9000Key.KeyType.toString(genKeyType, enablePciCompliance); // Key-Type Code
        command += getLmkSchemeLiteral(genKeyLength, false);

        for (int i = 0; i < components.length; i++) {
            command += getLmkSchemeLiteral(genKeyLength);
            command += components[i];
        }

        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        PayShield9000Key generatedKey = new PayShield9000Key();
        generatedKey.Type = genKeyType;
        generatedKey.Length = genKeyLength;

        // The reply body is [scheme letter unless single][key][6-character KCV].
        int encryptedKeyLength = PayShield9000Key.KeyLength.toDoubleInt(genKeyLength);
        int prefixLength = genKeyLength == PayShield9000Key.KeyLength.SINGLE ? 0 : 1;

        generatedKey.KeyUnderLMK = new String(response, prefixLength, encryptedKeyLength);
        generatedKey.KCV = new String(response, prefixLength + encryptedKeyLength, 6);

        return generatedKey;
    }

    /**
     * Encrypts up to 32000 bytes with M0 under a TEK, ZEK, DEK or one of the three BDK types. The
     * data is padded to a multiple of 8 before sending. BDK types need a 20-character KSN, which
     * is sent after the derivation options A05. Every non-ECB mode sends an IV of sixteen '0'
     * characters.
     */
    @Override
    public byte[] encrypt(
            byte[] src,
            PaddingMode padding,
            CipherMode mode,
            KeyType keyType,
            String key,
            String ksn) throws PayShield9000Exception, IOException {

        if (src.length > 32000) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Message too long");
        }

        // The KSN check applies only to the three BDK types; other key types ignore ksn.
        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
                if (ksn == null || ksn.length() != 20) {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "KSN must be of 20 symbols");
                }
                break;
        }

        // MODE_NO_PADDING requires data that is already aligned; padData is told to force padding
        // only for MODE_FORCE_PADDING.
        if (padding == PaddingMode.MODE_NO_PADDING && (src.length % 8 != 0)) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Data is not aligned to 8-byte boundary");
        }

        byte[] message = Util.padData(src, 8, padding == PaddingMode.MODE_FORCE_PADDING);

        String command = "M0";
        switch (mode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }
        command += "0";  // <Input Format Flag>   0 = ASCII, 1 = Binary
        command += "0";  // <Output Format Flag>  0 = ASCII, 1 = Binary

        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
            case TEK:
            case ZEK:
            case DEK:
                command += PayShield9000Key.KeyType.toString(keyType, enablePciCompliance); // Key-Type Code
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(key.length()));
                command += key;
                switch (keyType) {
                    case BDK_TYPE_1:
                    case BDK_TYPE_2:
                    case BDK_TYPE_3:
                        command += "A05"; //  Derivation Options
                        command += ksn; // KSN
                        break;
                    default:
                        // do nothing
                }
                // Non-ECB modes carry a 16-character IV, and the reply body then starts with a
                // 16-character field that the offset below skips.
                if (mode != CipherMode.MODE_ECB) command += "0000000000000000";

                // The message length is four hex characters of the padded byte count; 24 bytes
                // give "0018".
                command += Util.intInHexToAsciiString(message.length, 4);

                // Command text and the binary message share one buffer, sized on the assumption
                // that every command character encodes to one byte.
                byte[] buf = new byte[command.length() + message.length];
                System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
                System.arraycopy(message, 0, buf, command.length(), message.length);
                byte[] response = validateResponse(buf, Exchange(buf));

                // The reply body layout is [16-character field if not ECB][4-character
                // length][ciphertext], so the data offset is 20 for CBC and 4 for ECB.
                int dataOffset = 0;
                if (mode != CipherMode.MODE_ECB) dataOffset += 16;
                dataOffset += 4;

                byte[] dst = new byte[response.length - dataOffset];
                System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

                return dst;
        }
        // Reached for any key type other than the six accepted above.
        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Invalid key type to encrypt under");
    }

    /**
     * Reverse of encrypt using M2. The ciphertext must be a multiple of 8 and at most 32000 bytes,
     * and is sent without padding; BDK types again need a 20-character KSN.
     */
    @Override
    public byte[] decrypt(
            byte[] src,
            PaddingMode padding,
            CipherMode mode,
            KeyType keyType,
            String key,
            String ksn) throws PayShield9000Exception, IOException {

        if (src.length > 32000) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Message too long");
        } 

        if (src.length % 8 != 0) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Message length in bytes is not a multiple of 8");
        }

        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
                if (ksn == null || ksn.length() != 20) {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "KSN must be of 20 symbols");
                }
                break;
        }

        String command = "M2";
        switch (mode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }
        command += "0";  // <Input Format Flag>   0 = ASCII, 1 = Binary
        command += "0";  // <Output Format Flag>  0 = ASCII, 1 = Binary

        switch (keyType) {
            case BDK_TYPE_1:
            case BDK_TYPE_2:
            case BDK_TYPE_3:
            case TEK:
            case ZEK:
            case DEK:
                command += PayShield9000Key.KeyType.toString(keyType, enablePciCompliance); // Key-Type Code
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(key.length()));
                command += key;
                switch (keyType) {
                    case BDK_TYPE_1:
                    case BDK_TYPE_2:
                    case BDK_TYPE_3:
                        command += "A05"; //  Derivation Options
                        command += ksn; // KSN
                        break;
                    default:
                        // do nothing
                }
                if (mode != CipherMode.MODE_ECB) command += "0000000000000000"; // IV (CBC)
                command += Util.intInHexToAsciiString(src.length, 4); // message length            

                byte[] buf = new byte[command.length() + src.length];
                System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
                System.arraycopy(src, 0, buf, command.length(), src.length);
                byte[] response = validateResponse(buf, Exchange(buf));

                // Same reply layout as encrypt: skip the 16-character field for non-ECB modes and
                // the 4-character length.
                int dataOffset = 0;
                if (mode != CipherMode.MODE_ECB) dataOffset += 16;
                dataOffset += 4;

                byte[] dst = new byte[response.length - dataOffset];
                System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

                // MODE_NO_PADDING returns the plaintext as decrypted, MODE_FORCE_PADDING strips
                // the padding with Util.unpadData, and any other mode throws.
                switch (padding) {
                    case MODE_NO_PADDING:
                        return dst;
                    case MODE_FORCE_PADDING:
                        return Util.unpadData(dst);
                    default:
                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                                "Padding method is not supported");
            }
        }
        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unknown key type to decrypt under");
    }

    /**
     * Convenience overload without DUKPT: it passes a null KSN, so a BDK key type fails the KSN
     * check.
     */
    @Override
    public byte[] encrypt(
            byte[] src,
            PaddingMode padding,
            CipherMode mode,
            KeyType keyType,
            String key
    ) throws PayShield9000Exception, IOException {
        return encrypt(src, padding, mode, keyType, key, null);
    }

    /**
     * Convenience overload without DUKPT: it passes a null KSN, so a BDK key type fails the KSN
     * check.
     */
    @Override
    public byte[] decrypt(
            byte[] src,
            PaddingMode padding,
            CipherMode mode,
            KeyType keyType,
            String key
    ) throws PayShield9000Exception, IOException {
        return decrypt(src, padding, mode, keyType, key, null);
    }

    /**
     * Uses M4 to decrypt under one TEK, ZEK or DEK and re-encrypt under another inside the HSM,
     * with a separate mode for each side. The data is sent as given, with no padding or alignment
     * check.
     */
    @Override
    public byte[] recrypt(
            byte[] src,
            CipherMode srcMode,
            KeyType srcKeyType,
            String srcKey,
            CipherMode dstMode,
            KeyType dstKeyType,
            String dstKey
    ) throws PayShield9000Exception, IOException {

        if (src.length > 32000) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Message too long");
        }

        String command = "M4";
        switch (srcMode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // The destination mode code directly follows the source mode code.
        switch (dstMode) {
            case MODE_ECB:
                command += "00";
                break;
            case MODE_CBC:
                command += "01";
                break;
            case MODE_CFB8:
                command += "02";
                break;
            case MODE_CFB64:
                command += "03";
                break;
        }

        // <Input Format Flag>   0 = ASCII, 1 = Binary
        // <Output Format Flag>  0 = ASCII, 1 = Binary
        command += "0";
        command += "0";

        // Source Key part
        switch (srcKeyType) {
            case TEK:
            case ZEK:
            case DEK:
                command += PayShield9000Key.KeyType.toString(srcKeyType, enablePciCompliance); // Key-Type Code
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcKey.length()));
                command += srcKey;
                break;
            default:
                throw new PayShield9000Exception(
                        PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Unknown key type to decrypt under");
        }

        // Destination Key part
        switch (dstKeyType) {
            case TEK:
            case ZEK:
            case DEK:
                command += PayShield9000Key.KeyType.toString(dstKeyType, enablePciCompliance); // Key-Type Code
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstKey.length()));
                command += dstKey;
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Unknown key type to encrypt under");
        }

        // Src IV
        if (srcMode != CipherMode.MODE_ECB) command += "0000000000000000";
        // Dst IV
        if (dstMode != CipherMode.MODE_ECB) command += "0000000000000000";

        // Message and length
        command += Util.intInHexToAsciiString(src.length, 4); // message length
        byte[] buf = new byte[command.length() + src.length];
        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(src, 0, buf, command.length(), src.length);

        // Exchange
        byte[] response = validateResponse(buf, Exchange(buf));

        // The reply body has one 16-character field for each non-ECB side, then the 4-character
        // length, then the data, so CBC to CBC gives 36, CBC to ECB 20 and ECB to ECB 4.
        int dataOffset = 0;
        if (srcMode != CipherMode.MODE_ECB) dataOffset += 16;
        if (dstMode != CipherMode.MODE_ECB) dataOffset += 16;
        dataOffset += 4; // message's length

        // Get the recrypted data
        byte[] dst = new byte[response.length - dataOffset];
        System.arraycopy(response, dataOffset, dst, 0, response.length - dataOffset);

        return dst;
    }

    /**
     * Translates an 8-byte PIN block with CA from the source key to the destination key,
     * optionally changing its format.
     */
    @Override
    public byte[] recryptPin(byte[] src, PinBlockFormat srcPinFormat, String srcKey, String pan, PinBlockFormat dstPinFormat, String dstKey)
            throws PayShield9000Exception, IOException {
        
        if (src.length != 8) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "PIN block must be of 8 bytes length!");
        }
        
        String command = "CA";
        
        // Source Key part
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcKey.length()));
        command += srcKey;
        
        // Destination Key part
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstKey.length()));
        command += dstKey;
        
        // Fixed field placed between the keys and the PIN block; it does not depend on any
        // argument.
        command += "12";
        // The binary PIN block is sent as 16 hex characters.
        command += Util.byteArrayToHexString(src);

        // The four unsupported formats are refused only when the source and destination formats
        // differ; a same-format translation lets them through.
        if (srcPinFormat != dstPinFormat) {
            
            if (srcPinFormat == PinBlockFormat.PIN_FORMAT__EMV_96 ||
                srcPinFormat == PinBlockFormat.PIN_FORMAT__MC_PAY_NOW ||
                srcPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_NEW_PIN ||
                srcPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_ANY_PIN) {
                
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    String.format("Source PIN block format %d (ISO %d) is not supported",
                                            srcPinFormat.toInt(), srcPinFormat.toISO()));
            }
            
            if (dstPinFormat == PinBlockFormat.PIN_FORMAT__EMV_96 ||
                dstPinFormat == PinBlockFormat.PIN_FORMAT__MC_PAY_NOW ||
                dstPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_NEW_PIN ||
                dstPinFormat == PinBlockFormat.PIN_FORMAT__VISA_AMEX_ANY_PIN) {

                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    String.format("Destination PIN block format %d (ISO %d) is not supported",
                                            dstPinFormat.toInt(), dstPinFormat.toISO()));
            }
        }
        
        command += srcPinFormat.toString();
        command += dstPinFormat.toString();
        
        // Format the account number arg (last 12 digits, not including the check digit)
        String accNumber = "";
        // PAN "4000001234567899" yields "000123456789", the twelve digits before the final check
        // digit. A 12-digit PAN is used whole and a shorter one throws. Plus Network instead
        // left-pads the PAN with 'F' to 18 characters.
        switch (dstPinFormat) {
            case PIN_FORMAT__PLUS_NETWORK: accNumber = new String(new char[18 - pan.length()]).replace('\0', 'F') + pan;
                break;
            default:
                if (pan.length() < 12)
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "For all PIN block formats except 'Plus Network' format the PAN must contain at least 12 digits!");
                accNumber = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
        }
        command += accNumber;
        
        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));
        
        // The reply body carries two characters before the PIN block; the next 16 hex characters
        // are decoded back into the 8-byte block.
        byte[] buf = new byte[16];
        System.arraycopy(response, 2, buf, 0, 16);

        return Util.hexStringToByteArray(new String(buf));
    }
    
    /**
     * Translates a PIN block with G0. It sends the BDK, then the ZPK, the derivation options A05,
     * the KSN and the block in hex. Both formats are fixed at "01". The PAN field takes the same
     * twelve digits as recryptPin, but a PAN of 12 digits or fewer is passed as is, with no
     * minimum-length check.
     */
    @Override
    public byte[] recryptPinDUKPT(byte[] src, String srcBDKKey, String KSN, String pan, String dstZPKKey)
            throws PayShield9000Exception, IOException {
        StringBuilder sb = new StringBuilder(100);
        sb.append("G0"); // Cmd
        
        // Source Key part
        sb.append(getLmkSchemeLiteral(KeyLength.fromDoubleInt(srcBDKKey.length())));
        sb.append(srcBDKKey);
        
        // Destination Key part
        sb.append(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dstZPKKey.length())));
        sb.append(dstZPKKey);

        sb.append("A05"); // Deriv Options

        // KSN
        sb.append(KSN);

        // Src ISO Block
        sb.append(Util.byteArrayToHexString(src));

        // Src Format
        sb.append("01"); // ISO-0

        // Dst Format
        sb.append("01"); // ISO-0

        // Src pan
        sb.append(pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan);
        
        byte[] cmd = sb.toString().getBytes();
        byte[] response = validateResponse(cmd, Exchange(cmd));
        
        // Parsed as in recryptPin: skip two characters, then decode 16 hex characters into 8
        // bytes.
        byte[] buf = new byte[16];
        System.arraycopy(response, 2, buf, 0, 16);

        return Util.hexStringToByteArray(new String(buf));
    }

    /**
     * Computes a MAC with M6; one flag is "3" or "1" depending on useX9_19. The data is sent
     * hex-encoded, so the length field counts hex characters: 10 bytes give 20, written as "0014".
     */
    @Override
    public byte[] calculateMac(boolean useX9_19, KeyType keyType, String keyMaterial, byte[] data)
            throws PayShield9000Exception, IOException {

        String command = "M6011"
                + (useX9_19 ? "3" : "1")
                + "3"
                + PayShield9000Key.KeyType.toString(keyType, enablePciCompliance)
                + getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyMaterial.length()))
                + keyMaterial
                + Util.intInHexToAsciiString(data.length * 2, 4) // message length
                + Util.byteArrayToHexString(data);

        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        // The first 16 hex characters of the reply body are decoded into the 8-byte MAC.
        byte[] mac = new byte[16];
        System.arraycopy(response, 0, mac, 0, 16);

        return Util.hexStringToByteArray(new String(mac));
    }

    /**
     * Verifies a MAC with M8. The command is built like calculateMac's, plus a flag that is "1"
     * for an 8-byte MAC and "0" otherwise, and ends with the MAC in hex. Unlike validateResponse,
     * any nonzero HSM error code returns false instead of throwing, so a failed check and other
     * HSM errors give the same result; only a mismatched reply code throws.
     */
    @Override
    public boolean VerifyMac(boolean useX9_19, KeyType keyType, String keyMaterial, byte[] data, byte[] mac)
            throws PayShield9000Exception, IOException {

        String command = "M801"
                + (mac.length == 8 ? "1" : "0")
                + (useX9_19 ? "3" : "1")
                + "3"
                + PayShield9000Key.KeyType.toString(keyType, enablePciCompliance)
                + getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyMaterial.length()))
                + keyMaterial
                + Util.intInHexToAsciiString(data.length * 2, 4) // message length
                + Util.byteArrayToHexString(data)
                + Util.byteArrayToHexString(mac);

        byte request[] = command.getBytes();
        byte response[] = Exchange(request);

        byte errorCode = 0;
        String error = "";
        // The reply code must equal the request code with its second character one higher, so M8
        // is answered by M9.
        if ((response[0] == request[0]) && ((response[1] - request[1]) == 1)) {
            error = new String(new byte[]{response[2], response[3]});
            errorCode = Util.hexStringToByteArray(error)[0];
        } else {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, 
                                "Response command code does not match the request command code");
        }

        return errorCode == 0;
    }

    /**
     * Обмен командой с HSM
     *
     * @param request - запрос
     * @return ответ или null, если ответа нет
     * @throws IOException
     */
    protected byte[] Exchange(byte[] request) throws IOException {

        // Only the two-letter command code and the total size are logged, never the request data.
        LOG.debug(String.format("Sending command to HSM:\n\t\t%s (%d bytes)",
                new String(request, 0, Math.min(2, request.length)), request.length));

        HsmRequestData requestData = new HsmRequestData();
        requestData.addCommand(request);
        
        // The request holds this single command. A null collection, no responses or an empty first
        // response list all make this method return null.
        HsmResponseCollection response = realHSM.execute(requestData);
        if (response != null) {

            for (HsmResponseData e : response.responses) {
                for (Pair<String, String> r : e.responses) {
                    String hex = r.getR();
                    // only the response code and error code are logged, the data may be secret
                    LOG.debug(String.format("HSM responded with the:\n\t\t%s",
                            hex != null && hex.length() >= 8 ? new String(Util.hexStringToByteArray(hex.substring(0, 8))) : ""));
                }
            }

            // Only the first pair of the first response is returned, decoded from hex; any others
            // are only logged.
            if (response.responses.length > 0 && response.responses[0].responses.size() > 0) {
                return Util.hexStringToByteArray(response.responses[0].responses.get(0).getR());
            }

        }
        return null;
    }

    /**
     * Проверка ответа HSM на корректность и ошибки
     *
     * @param request запрос
     * @param response ответ
     * @return данные ответа без кода команды и кода ошибки
     * @throws PayShield9000Exception
     */
    protected byte[] validateResponse(byte[] request, byte[] response) throws PayShield9000Exception {

        byte errorCode = 0;
        String error = "";
        // The request code is recorded before the check, so the diagnostics show it even when the
        // reply is rejected.
        HsmRequestCode = new String(new byte[]{request[0], request[1]});
        // A reply matches when its first letter equals the request's and its second is one higher,
        // so A0 is answered by A1. The next two characters are the error code, decoded as one hex
        // byte: "00" gives 0 and "10" gives 0x10.
        if ((response[0] == request[0]) && ((response[1] - request[1]) == 1)) {
            error = new String(new byte[]{response[2], response[3]});
            errorCode = Util.hexStringToByteArray(error)[0];
        } else {
            HsmResponseCode = "FF";
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_RESPONSE_CODE_DOES_NOT_MATCH, 
                                    "Response command code does not match the request command code");
        }

        // Error 0 returns the body after the four header characters. Any other code throws: "10"
        // and "11" map to EX_KEY_PARITY_ERROR and everything else to EX_INTERNAL_ERROR, with
        // message text from PayShield9000CommandError.
        switch (errorCode) {
            case 0:
                    HsmResponseCode = "00";
                    byte[] buf = new byte[response.length - 4];
                    System.arraycopy(response, 4, buf, 0, response.length - 4);
                    return buf;
            default:
                    // On error, HsmResponseCode holds the reply's command code rather than the
                    // error code, and that command code is what getMessage receives along with the
                    // error.
                    HsmResponseCode = new String(new byte[]{response[0], response[1]});
                    String errMessage = PayShield9000CommandError.getMessage(HsmResponseCode, error);
                    String throwingMessage = "HSM returns error (code = " + error + "; message = " + errMessage + ")";
                    // код 11 - тоже ошибка четности ключей, но возникающая при импорте ключа
                    // поэтому отнесем ее к ошибкам KEY_PARITY_ERROR
                    if (error.equalsIgnoreCase("10") || error.equalsIgnoreCase("11")) {
                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_KEY_PARITY_ERROR, throwingMessage) ;
                    } else {
                        throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, throwingMessage);
                    }
        }
    }

    /**
     * Same header check as validateResponse, but error codes 00 and 01 both return the body;
     * ImportKey uses it. It neither updates the static diagnostics nor gives parity errors their
     * own exception code.
     */
    protected byte[] validateResponseImport(byte[] request, byte[] response) throws PayShield9000Exception {

        byte errorCode = 0;
        String error = "";
        if ((response[0] == request[0]) && ((response[1] - request[1]) == 1)) {
            error = new String(new byte[]{response[2], response[3]});
            errorCode = Util.hexStringToByteArray(error)[0];
        } else {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_RESPONSE_CODE_DOES_NOT_MATCH,
                                "Response command code does not match the request command code");
        }

        switch (errorCode) {
            case 0:
            case 1:
                    byte[] buf = new byte[response.length - 4];
                    System.arraycopy(response, 4, buf, 0, response.length - 4);
                    return buf;
            default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "HSM returns error (code = " + error + ")");
        }
    }
        
    /**
     * Puts the fixed four-byte messageHeader in front of a request; unwrapResponse checks and
     * strips the same header.
     */
    protected byte[] wrapRequest(byte[] request) {
        byte[] buf = new byte[messageHeaderLength + request.length];
        System.arraycopy(messageHeader, 0, buf, 0, messageHeaderLength);
        System.arraycopy(request, 0, buf, messageHeaderLength, request.length);
        return buf;
    }

    protected byte[] unwrapResponse(byte[] response) throws PayShield9000Exception {
        // A reply shorter than the header, or whose leading bytes differ from it, is refused;
        // otherwise the rest after the header is returned.
        if (response.length < messageHeaderLength) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Host response too short");
        }
        for (int i = 0; i < messageHeaderLength; i++) {
            if (response[i] != messageHeader[i]) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Invalid header in Host response");
            }
        }

        byte[] buf = new byte[response.length - messageHeaderLength];
        System.arraycopy(response, messageHeaderLength, buf, 0, response.length - messageHeaderLength);

        return buf;
    }

    /**
     * LMK scheme letter with single length allowed, which yields an empty string.
     */
    private String getLmkSchemeLiteral(KeyLength keyLength) throws PayShield9000Exception {
        return getLmkSchemeLiteral(keyLength, true);
    }

    /**
     * The LMK scheme is the Thales variant scheme; with enableSingleLength false, a single-length
     * key throws instead of yielding an empty letter.
     */
    private String getLmkSchemeLiteral(KeyLength keyLength, boolean enableSingleLength) throws PayShield9000Exception {
        return getKeySchemeLiteral(keyLength, ExportFormat.THALES_VARIANT, enableSingleLength);
    }

    /**
     * Scheme letter for the given format, with single length allowed.
     */
    private String getKeySchemeLiteral(KeyLength keyLength, ExportFormat keyScheme) throws PayShield9000Exception {
        return getKeySchemeLiteral(keyLength, keyScheme, true);
    }

    /**
     * Maps an export format, plus the key length where it matters, to the one-letter scheme placed
     * before a key. TR-31 gives R, Thales key block S, GISKE V and NONE an empty string. X9.17
     * gives Z, X or Y for single, double and triple length.
     */
    private String getKeySchemeLiteral(KeyLength keyLength, ExportFormat keyScheme, boolean enableSingleLength) throws PayShield9000Exception {
        switch (keyScheme) {
            case TR_31:
                return "R";
            case X9_17:
                switch (keyLength) {
                    case SINGLE:
                        if (enableSingleLength) {
                            return "Z";
                        } else {
                            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                                    "Single length key is not allowed for X9.17 method");
                        }
                    case DOUBLE:
                        return "X";
                    case TRIPLE:
                        return "Y";
                }
            case THALES_VARIANT:
                // literal is chosen by the key length below
                break;
            case THALES_KEYBLOCK:
                return "S";
            case GISKE:
                return "V";
            case NONE:
                return "";
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Invalid key scheme specified");
        }
        // Thales-variant lengths: single gives an empty letter when allowed, double U and triple
        // T. The empty letter is why callers parse replies with prefixLength 0 for SINGLE.
        switch (keyLength) {
            case SINGLE:
                if (enableSingleLength) {
                    return "";
                } else {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Single length key is not allowed for Thales Variant method");
                }
            case DOUBLE:
                return "U";
            case TRIPLE:
                return "T";
            default:
                // Not allowed!
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Single length key export is not allowed for Thales Variant method");
        }
    }

    /**
     * Header used by wrapRequest and unwrapResponse; replies must repeat it exactly.
     */
    private static byte[] messageHeader = {0x31, 0x32, 0x33, 0x34}; // это подпись в запросе на которую отвечает Хост 
    /**
     * Must equal messageHeader's length, because the copies and the comparison loop use this value
     * rather than the array length.
     */
    private static short messageHeaderLength = 4;

    //************************************************************************//

    @Override
    public byte[] tr31GenerateAndExportIPEK() throws IOException, PayShield9000Exception {
        
        // Builds an A0 request byte by byte: it derives an IPEK from a type-2 BDK and a KSN and
        // exports it under a TMK as a TR-31 block. The BDK, TMK and KSN are read from local files.
        // The first six bytes of each key file are skipped, and only the first 15 bytes of the KSN
        // file are used.
        File f = null;
        FileInputStream is = null;
        // Assembly buffer; offset tracks the write position, and the request is copied out at that
        // length.
        byte[] send_buf = new byte[4096];
        byte[] bdk = null;
        byte[] ksn = null;
        byte[] tmk = null;
        
        int offset = 0;
        //========== FILL PARAMS ================================
        f = new File("_vendor/...");  //BDK
        bdk = new byte[(int) f.length()];
        is = new FileInputStream(f);
        is.read(bdk);
        is.close();
        
        f = new File("_vendor/sample-client.tmk.key");  //TMK
        tmk = new byte[(int) f.length()];
        is = new FileInputStream(f);
        is.read(tmk);
        is.close();
        
        f = new File("_vendor/iksn.txt");  //KSN
        ksn = new byte[(int) f.length()];
        is = new FileInputStream(f);
        is.read(ksn);
        is.close();
        
        
        //=======================================================
        
        System.arraycopy("A0".getBytes(), 0, send_buf, 0, 2);    // Cmd
        offset += 2;
        System.arraycopy("B".getBytes(), 0, send_buf, offset, 1);  // Mode Flag: B
        offset += 1;
        System.arraycopy("302".getBytes(), 0, send_buf, offset, 3);  // Key Type Code: IPEK
        offset += 3;
        System.arraycopy("U".getBytes(), 0, send_buf, offset, 1);  // Key Scheme (LMK): U
        offset += 1;
        System.arraycopy("0".getBytes(), 0, send_buf, offset, 1);  // ZERO is IPEK Derivation Options
        offset += 1;
        System.arraycopy("2".getBytes(), 0, send_buf, offset, 1);  // BDK type: TYPE-2
        offset += 1;
        System.arraycopy(bdk, 6, send_buf, offset, bdk.length - 6);  // BDK Key UNDER LMK
        offset += bdk.length - 6;  // skip 6-byte file prefix
        System.arraycopy(ksn, 0, send_buf, offset, 15);  // KSN
        offset += 15;
        // After the KSN, ';' and '1' select the TMK as the export key, the same indicator
        // GenerateKey uses.
        System.arraycopy(";".getBytes(), 0, send_buf, offset, 1);  // delimeter
        offset += 1;
        System.arraycopy("1".getBytes(), 0, send_buf, offset, 1);  // TMK versus LMK Indicator: TMK
        offset += 1;
        System.arraycopy(tmk, 6, send_buf, offset, tmk.length - 6);  // TMK Key UNDER LMK
        offset += tmk.length - 6; // skip 6-byte file prefix
        // TR-31 scheme letter for the exported copy; '&' then opens the key-block attributes that
        // follow.
        System.arraycopy("R".getBytes(), 0, send_buf, offset, 1);  // R - Key Scheme (TMK): TR-31
        offset += 1;
        System.arraycopy("&".getBytes(), 0, send_buf, offset, 1);
        offset += 1;
        System.arraycopy("B1".getBytes(), 0, send_buf, offset, 2);  // TR-31 Key Usage
        offset += 2;
        System.arraycopy("X".getBytes(), 0, send_buf, offset, 1);
        offset += 1;
        System.arraycopy("00".getBytes(), 0, send_buf, offset, 2);
        offset += 2;
        System.arraycopy("S".getBytes(), 0, send_buf, offset, 1);
        offset += 1;
        System.arraycopy("00".getBytes(), 0, send_buf, offset, 2);
        offset += 2;
        
        // The request is trimmed to the bytes written, so none of the unused buffer is sent.
        byte[] req = new byte[offset];
        System.arraycopy(send_buf, 0, req, 0, offset);
        
        return validateResponse(req, Exchange(req));
    }

    //************************************************************************//
    @Override
    public String TranslateDesKeyFromLmkToLmk(LmkTranslationMode mode, KeyType keyType, String keyValue) throws 
            PayShield9000Exception, IOException {
        
        // Re-encrypts a DES key from one LMK to another with BW. TMK, TPK, PEK and TKR count as
        // migratable. MIGRATE_ONLY returns any other key unchanged without contacting the HSM.
        // MIGRATE_AND_RECRYPT uses F2 for migratable keys and FF otherwise, and RECRYPT_ONLY uses
        // FF. Any other mode leaves the translation code empty.
        boolean isKeyMigratable = false;
        boolean willMigrate = false;
        
        switch(keyType) {
            case TMK:
            case TPK:
            case PEK:
            case TKR:
                isKeyMigratable = true;
                break;
            default:
        }

        String translationMode = "";
        switch(mode) {
            case LMK_TRANSLATION_MODE__MIGRATE_ONLY: 
                if (!isKeyMigratable) return keyValue;
                willMigrate = true;
                translationMode = "E2";
                break;
            case LMK_TRANSLATION_MODE__MIGRATE_AND_RECRYPT:
                willMigrate = true;
                translationMode = isKeyMigratable ? "F2" : "FF";
                break;
            case LMK_TRANSLATION_MODE__RECRYPT_ONLY:
                translationMode = "FF";
                break;
            default:
                // Nothing
        }

        String command = "BW";
        command += translationMode;

        // Key length flag from the hex character count: 16 gives 0, 32 gives 1 and 48 gives 2; any
        // other length throws before the exchange.
        switch(keyValue.length()) {
            case 16: command += "0"; break;
            case 32: command += "1"; break;
            case 48: command += "2"; break;
            default:
                throw new PayShield9000Exception(
                        PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                        "Invalid length of key provided");
        }
        
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(keyValue.length()));
        command += keyValue;
        command += ";";
        // The key-type code is rendered with willMigrate instead of enablePciCompliance, so its
        // form follows whether migration was requested rather than the connector's PCI setting.
        command += PayShield9000Key.KeyType.toString(keyType, willMigrate); // Key-Type Code
        
        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));
        // The reply body is [scheme letter unless single][key], and the translated key has the
        // same character count as the input.
        int prefixLength = KeyLength.fromDoubleInt(keyValue.length()) == KeyLength.SINGLE ? 0 : 1;

        return new String(response, prefixLength, keyValue.length(), Charset.forName("UTF-8"));
    }
    
    //************************************************************************//
    @Override
    public String translatePrivateRsaKeyFromLmkToLmk(String keyValue) throws PayShield9000Exception, IOException {
        
        // The key blob is decoded from hex and sent as raw bytes, preceded by its byte count as
        // four decimal digits; 600 bytes give "0600".
        String command = "EM"; // EM - Cmd
        byte[] keyBlob = Util.hexStringToByteArray(keyValue);
        command += Util.intInDecToAsciiString(keyBlob.length, 4);

        byte[] buf = new byte[command.length() + keyBlob.length];
        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(keyBlob, 0, buf, command.length(), keyBlob.length);

        byte[] response = validateResponse(buf, Exchange(buf));
        
        // The first four characters of the reply body are a length field; the remaining bytes are
        // the translated key, returned re-encoded as hex.
        byte[] ret = new byte[response.length - 4];
        System.arraycopy(response, 4, ret, 0, ret.length);
        
        return Util.byteArrayToHexString(ret);
    }
    
    //************************************************************************//
    @Override
    public String translatePublicRsaKeyFromLmkToLmk(String keyData) throws PayShield9000Exception, IOException {

        // Sends EU followed by the raw key bytes, with no length field. The reply body is copied
        // over the front of the decoded input array, so the returned hex string has the input's
        // byte length.
        String command = "EU";
        byte[] keyBlob = Util.hexStringToByteArray(keyData);

        byte[] buf = new byte[command.length() + keyBlob.length];
        System.arraycopy(command.getBytes(), 0, buf, 0, command.length());
        System.arraycopy(keyBlob, 0, buf, command.length(), keyBlob.length);

        byte[] response = validateResponse(buf, Exchange(buf));
        
        System.arraycopy(response, 0, keyBlob, 0, response.length);

        return Util.byteArrayToHexString(keyBlob);
    }

    //************************************************************************//
    @Deprecated
    public SmartCardSecureChannelParams establishSmartCardSecureChannelBackup(
            SecureChannelMethod secureChannelMethod,
            String persoMK, byte[] kdd,
            String ckEnc, String ckMac, String ckDec,
            ExportFormat derivedKeysFormat,
            byte[] hostChallenge, byte[] sequenceCounter, byte[] cardChallenge, byte[] cardCryptogramm,
            String initialApduHeader, SecurityLevel securityLevel) throws PayShield9000Exception, IOException {

        // Byte-buffer form of establishSmartCardSecureChannel that takes the initial APDU header
        // as hex text. Key text accumulates in command, while binary fields are written into buf
        // at pos, so pos is advanced by hand for every text field as well.
        SmartCardSecureChannelParams secChParams = null;
        String command = "IC";
        command += secureChannelMethod.toChar();

        byte[] buf = new byte[256];
        // pos starts after the two-letter code and the one-character method, which are already in
        // command.
        int pos = 3; //  позиция для результирующей команды

        switch (secureChannelMethod) {
            case SEC_CH__GP_SCP02_i15_Keys_Derived:
            case SEC_CH__PayPass_MagStripe:
            case SEC_CH__GP_SCP02_i55_Keys_Derived:
                // PersoMK
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()));
                command += persoMK;
                pos += 1 + persoMK.length();
                // KDD (last 6 bytes)
                System.arraycopy(kdd, kdd.length - 6, buf, pos, 6);
                pos += 6;
                break;
            case SEC_CH__GP_SCP02_i15_Keys_Provided:
            case SEC_CH__GP_SCP02_i55_Keys_Provided:
                // CK_ENC
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length()));
                command += ckEnc;
                pos += 1 + ckEnc.length();
                // CK_MAC
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckMac.length()));
                command += ckMac;
                pos += 1 + ckMac.length();
                // CK_DEC
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckDec.length()));
                command += ckDec;
                pos += 1 + ckDec.length();
                break;
            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Invalid 'Secure Channel Method' specified!");
        }

        byte[] commandBytes = command.getBytes();
        // The command text is copied to the front of buf only now. The KDD bytes written earlier
        // at pos sit right after it, provided each scheme letter was one character as the pos
        // arithmetic assumes.
        System.arraycopy(commandBytes, 0, buf, 0, commandBytes.length);

        // SKDFormat (i.e. destination format!)
        buf[pos++] = (byte) getKeySchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()), derivedKeysFormat).charAt(0);

        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {

            // Host Challenge
            System.arraycopy(hostChallenge, 0, buf, pos, hostChallenge.length);
            pos += hostChallenge.length;

            // Sequence Counter
            System.arraycopy(sequenceCounter, 0, buf, pos, sequenceCounter.length);
            pos += sequenceCounter.length;

            switch (secureChannelMethod) {
                case SEC_CH__GP_SCP02_i15_Keys_Derived:
                case SEC_CH__GP_SCP02_i15_Keys_Provided:

                    // Card Challenge
                    System.arraycopy(cardChallenge, 0, buf, pos, cardChallenge.length);
                    pos += cardChallenge.length;

                    // Card Cryptogramm
                    System.arraycopy(cardCryptogramm, 0, buf, pos, cardCryptogramm.length);
                    pos += cardCryptogramm.length;
                    
                    // Initial APDU Raw-Data (Header)
                    byte[] apdu = Util.hexStringToByteArray(initialApduHeader);
                    System.arraycopy(apdu, 0, buf, pos, apdu.length);
                    pos += apdu.length; // no length prefix

                    // Security Level
                    buf[pos++] = SecurityLevel.toByte(securityLevel);
                    break;

                case SEC_CH__GP_SCP02_i55_Keys_Derived:
                case SEC_CH__GP_SCP02_i55_Keys_Provided:
                    buf[pos++] = (byte) ";".charAt(0);
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "SCP02 i=0x55 is UNDER CONSTRUCTION!");

                default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Invalid 'Secure Channel Method' specified!");
            }
        }

        // The request is the first pos bytes of buf.
        byte[] request = Arrays.copyOf(buf, pos);

        LOG.info(Util.byteArrayToHexString(request));
        String str = new String(request, 0, request.length);
        LOG.info(str);

        byte[] response = validateResponse(request, Exchange(request));

        // Correct response for SECURE_CHANNEL_METHOD_PayPass_MagStripe requires
        // some modifications. But the modification params are unclear yet.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {

            // The R-APDU is 21 bytes for the i=0x15 methods and 29 otherwise. It is copied out
            // first, and the session keys follow it in the reply body.
            int rApduLength = 0;

            if ((secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived) ||
                (secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided)) {
                rApduLength = 21;
            } else {
                rApduLength = 29;
            }

            if (response.length < rApduLength) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Card Secure Channel response does not contain R-APDU");
            }
            secChParams = new SmartCardSecureChannelParams(rApduLength);
            System.arraycopy(response, 0, secChParams.ExternalAuthenticateCommand, 0, rApduLength);

            // Each session key takes one scheme character plus the double-length key text. The
            // minimum sizes multiply that by three, or by four when R-MAC is needed; with a
            // 32-character key and i=0x15 the minimum is 21 + 33×3 = 120 bytes.
            if (response.length < rApduLength + (1 + PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE)) * 3) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Card Secure Channel response does not contain all the THREE keys");
            }
            int offset = rApduLength + 1;  // с учетом префикса схемы ключа перед каждым ключом

            int keyLength = PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE);

            secChParams.SkENC = new PayShield9000Key(PayShield9000Key.KeyType.SK_ENC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;    //  ещё раз учесть характерную длину поля/ключа

            secChParams.SkMAC = new PayShield9000Key(PayShield9000Key.KeyType.SK_MAC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;   //  ещё раз учесть характерную длину поля/ключа

            secChParams.SkDEC = new PayShield9000Key(PayShield9000Key.KeyType.SK_DEC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;   //  ещё раз учесть характерную длину поля/ключа

            // A fourth key, SK_RMAC, is read only for security levels that include R-MAC.
            if ((securityLevel == SecurityLevel.SECURITY_LEVEL_RMAC) ||
                (securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC_RMAC) ||
                (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC)) {

                if (response.length < rApduLength + (1 + PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE)) * 4) {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Card Secure Channel response does not contain all the FOUR keys");
                }

                secChParams.SkRMAC = new PayShield9000Key(PayShield9000Key.KeyType.SK_RMAC, derivedKeysFormat,
                        new String(response, offset, keyLength));
            }
        } else {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                "'MasterCard PayPass Magnetic Stripe Cards' Secure Channel is UNDER CONSTRUCTION!");
        }
        return secChParams;
    }

    //************************************************************************//
    @Override
    public SmartCardSecureChannelParams establishSmartCardSecureChannel(
            SecureChannelMethod secureChannelMethod,    //  1
            String persoMK, byte[] kdd,                 //  2
            String ckEnc, String ckMac, String ckDec,   //  3
            ExportFormat derivedKeysFormat,             //  4
            byte[] hostChallenge, byte[] sequenceCounter, byte[] cardChallenge, byte[] cardCryptogramm, //  5
            byte[] initialApduHeader,                      //  6
            SecurityLevel securityLevel
    ) throws PayShield9000Exception, IOException {

        // Builds the IC request with RubberByteArray, so text and binary fields are appended in
        // order without manual offsets. It then reads the EXTERNAL AUTHENTICATE command and the
        // session keys from the reply.
        SmartCardSecureChannelParams secChParams = null;

        // IC: запрос на установку защищённого канала со смарт-картой.
        // Ответ: команда EXTERNAL AUTHENTICATE, затем сессионные ключи SK_ENC, SK_MAC, SK_DEC
        // и, при уровне безопасности с R-MAC, SK_RMAC.

        RubberByteArray command = new RubberByteArray("IC");
        command.Add(secureChannelMethod.toChar());

        switch (secureChannelMethod) {
            case SEC_CH__GP_SCP02_i15_Keys_Derived:
            case SEC_CH__GP_SCP02_i55_Keys_Derived:
            case SEC_CH__PayPass_MagStripe:
                // Derived methods send the personalisation master key, the last 6 bytes of the KDD
                // and the scheme letter for the derived keys. The provided methods send three card
                // keys instead, and take their destination scheme letter from ckEnc's length.
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(persoMK.length())));
                command.Add(persoMK);
                command.Add(kdd, kdd.length - 6, 6);
                command.Add(getKeySchemeLiteral(KeyLength.fromDoubleInt(persoMK.length()), derivedKeysFormat));	//  destination key scheme
                break;

            case SEC_CH__GP_SCP02_i15_Keys_Provided:
            case SEC_CH__GP_SCP02_i55_Keys_Provided:
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length())));
                command.Add(ckEnc);
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckMac.length())));
                command.Add(ckMac);
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(ckDec.length())));
                command.Add(ckDec);
                command.Add(getKeySchemeLiteral(KeyLength.fromDoubleInt(ckEnc.length()), derivedKeysFormat));
                break;

            default:
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Invalid 'Secure Channel Method' specified!");
        }

        // Correct response for SECURE_CHANNEL_METHOD_PayPass_MagStripe requires
        // some modifications. But the modification params are unclear yet.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {

            // Fixed-width slices are taken from the start of each array whatever its length: 8
            // bytes of host challenge, 2 of counter, 6 of card challenge and 8 of cryptogram.
            command.Add(hostChallenge, 0, 8);   // Host Random Challenge (8 bytes)
            command.Add(sequenceCounter, 0, 2); //  2 bytes sequence Counter

        switch (secureChannelMethod) {
            case SEC_CH__GP_SCP02_i15_Keys_Derived:
            case SEC_CH__GP_SCP02_i15_Keys_Provided:
                command.Add(cardChallenge, 0, 6);               //  Card Random Challenge (just 6 bytes)
                command.Add(cardCryptogramm, 0, 8);   //  Card Cryptogramm
                command.Add(initialApduHeader);           //  Initial APDU (Header)
                command.Add(SecurityLevel.toByte(securityLevel));
                // The LMK identifier field is '%' followed by two decimal digits, so LMK 3 gives
                // "%03"; it is left out when realHSM is null.
                if (realHSM != null) command.Add(String.format("%%%02d", realHSM.getLmkId()).getBytes());    //  LMK identifier
                break;

            case SEC_CH__GP_SCP02_i55_Keys_Derived:
            case SEC_CH__GP_SCP02_i55_Keys_Provided:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "SCP02 i=0x55 is UNDER CONSTRUCTION!");

            default:
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Invalid 'Secure Channel Method' specified!");
            }
        }

        byte[] request = command.get();
        byte[] response = validateResponse(request, Exchange(request));

        // Correct response for SECURE_CHANNEL_METHOD_PayPass_MagStripe requires
        // some modifications. But the modification params are unclear yet.
        if (secureChannelMethod != SecureChannelMethod.SEC_CH__PayPass_MagStripe) {

            // The EXTERNAL AUTHENTICATE R-APDU length depends on the SCP02 i-parameter: 21 bytes
            // for i=0x15 and 29 for the others.
            int rApduLength = 0;

            if ((secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Derived) ||
                (secureChannelMethod == SecureChannelMethod.SEC_CH__GP_SCP02_i15_Keys_Provided)) {
                rApduLength = 21;
            } else {
                rApduLength = 29;
            }

            if (response.length < rApduLength) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Card Secure Channel response does not contain R-APDU");
            }
            // If the double key length is 32 characters and i=0x15, the R-APDU is bytes 0–20,
            // SK_ENC is 22–53, SK_MAC 55–86, SK_DEC 88–119 and SK_RMAC 121–152, each preceded by
            // its scheme letter.
            secChParams = new SmartCardSecureChannelParams(rApduLength);
            System.arraycopy(response, 0, secChParams.ExternalAuthenticateCommand, 0, rApduLength);

            if (response.length < rApduLength + (1 + PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE)) * 3) {
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                    "Card Secure Channel response does not contain all the THREE keys");
            }
            int offset = rApduLength + 1;  // с учетом префикса схемы ключа перед каждым ключом

            int keyLength = PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE);

            secChParams.SkENC = new PayShield9000Key(PayShield9000Key.KeyType.SK_ENC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;    //  ещё раз учесть характерную длину поля/ключа

            secChParams.SkMAC = new PayShield9000Key(PayShield9000Key.KeyType.SK_MAC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;   //  ещё раз учесть характерную длину поля/ключа

            secChParams.SkDEC = new PayShield9000Key(PayShield9000Key.KeyType.SK_DEC, derivedKeysFormat,
                    new String(response, offset, keyLength));
            offset += 1 + keyLength;   //  ещё раз учесть характерную длину поля/ключа

            // R-MAC levels need a fourth key, so a longer minimum reply is checked before reading
            // it.
            if ((securityLevel == SecurityLevel.SECURITY_LEVEL_RMAC) ||
                (securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC_RMAC) ||
                (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC_RMAC)) {

                if (response.length < rApduLength + (1 + PayShield9000Key.KeyLength.toDoubleInt(PayShield9000Key.KeyLength.DOUBLE)) * 4) {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                        "Card Secure Channel response does not contain all the FOUR keys");
                }

                secChParams.SkRMAC = new PayShield9000Key(PayShield9000Key.KeyType.SK_RMAC, derivedKeysFormat,
                        new String(response, offset, keyLength));
            }
        } else {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                "'MasterCard PayPass Magnetic Stripe Cards' Secure Channel is UNDER CONSTRUCTION!");
        }
        return secChParams;
    }
    //************************************************************************//

    @Override
    public List<byte[]> prepareSmartCardApdu(SecurityLevel securityLevel,
            String skMac, byte[] initialCMac,
            String skEnc, byte[] initialApduHeader,
            PersoDataGroup[] dgs) throws PayShield9000Exception, IOException {

        // IE: подготовка APDU с данными персонализации для смарт-карты
        RubberByteArray command = new RubberByteArray("IE");
        command.Add("0");  //  версия формата команды
        command.Add(SecurityLevel.toByte(securityLevel)); // SecurityLevel

        // C-MAC levels add the MAC session key, the initial C-MAC and two fixed switches. Only
        // ENCRYPTION_CMAC then adds the encryption session key, so the other levels send neither
        // key.
        if (securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC ||
            securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {

            command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(skMac.length())));
            command.Add(skMac);
            command.Add(initialCMac);
            command.Add("1");  //  input switch
            command.Add("0");  //	 input format
        }

        if (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {

            command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(skEnc.length())));
            command.Add(skEnc);
        }

        // After the APDU header come "1" and the data-group count as two decimal digits (3 groups
        // give "03"), then one record per group.
        command.Add(initialApduHeader);
        command.Add("1");
        command.Add(String.format("%02d", dgs.length));
        for (int i = 0; i < dgs.length; i++) {

            // SC_DG_Record
            command.Add(dgs[i].ID);	// ID DG
            command.Add(PersoDataGroup.DataType.toString(dgs[i].Type));	//  тип данных DG

            // Key, PIN and encrypted-data groups carry a decryption key, two ';' separators, an IV
            // for CBC key groups only, and an encryption key closed by ';'. Clear-data groups
            // carry none of these.
            if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC || dgs[i].Type == PersoDataGroup.DataType.DG_PIN		//  DGDecryption required
                    || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA)
            {
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].DecryptionKey.length())));
                command.Add(dgs[i].DecryptionKey);	//  DK - ключ расшифрования
                command.Add(";");	//  разделитель
                command.Add(";");	//  разделитель
                if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC) {
                    command.Add(dgs[i].IV);		//  Initialization Vector
                }
                command.Add(getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].EncryptionKey.length())));
                command.Add(dgs[i].EncryptionKey);//  EK - ключ шифрования
                command.Add(";");
            }

            // PIN data is written as hex text and the other accepted types as raw bytes; any other
            // type throws before the request is sent.
            command.Add((short) dgs[i].Data.length);		//  длина данных DG
            // VALUE od DG
            if (dgs[i].Type == PersoDataGroup.DataType.DG_CLEAR_DATA || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA) {
                command.Add(dgs[i].Data); //  сами данные
            } else {
                if (dgs[i].Type == PersoDataGroup.DataType.DG_PIN) {
                    command.Add(Util.byteArrayToHexString(dgs[i].Data));
                } else {
                    throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Unknown DG type!");
                }
            }
            command.Add(";");
        }	//  of!!! each data_group

        command.Add(":");	//  terminating symbol for SC_RamDG request
        byte[] request = command.get();
        LOG.info("--> "+Util.byteArrayToHexString(request));
        byte[] response = validateResponse(request, Exchange(request));
        LOG.info("<-- "+Util.byteArrayToHexString(response));

        // The first reply character is the APDU count as an ASCII digit; a count above one is
        // refused.
        int totalCommandsAmount = response[0] - "0".getBytes()[0];
        List<byte[]> apduSet = new ArrayList<> (totalCommandsAmount);

        if (totalCommandsAmount > 1) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                "Multiple APDUs NOT supported!");
        }

        /* Specific case*/
        byte[] apdu = new byte[response.length - 3];
        // The APDU is the body from index 1 without its last two bytes, so a 20-byte body gives a
        // 17-byte APDU.
        System.arraycopy(response, 1, apdu, 0, response.length - 3);
        apduSet.add(apdu);

        return apduSet;   //  поддерживается только одна APDU в ответе
    }

    //************************************************************************//
    @Deprecated
    public byte[] prepareSmartCardApduBackup(
            SecurityLevel securityLevel,
            String skMac, byte[] initialCMac,
            String skEnc, String initialApduHeader,
            PersoDataGroup[] dgs) throws PayShield9000Exception, IOException {

        // Text-only form of the IE request. The security level goes as two hex digits; the initial
        // C-MAC, the IV and the data go as hex; group ID and data length go as four hex digits
        // each, so a 300-byte group gives "012C".
        String command = "IE";
        command += "0";  //  версия формата команды
        command += String.format("%02X", SecurityLevel.toByte(securityLevel)); // SecurityLevel


        if ((securityLevel == SecurityLevel.SECURITY_LEVEL_CMAC) || (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC)) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(skMac.length()));
            command += skMac;
            command += Util.byteArrayToHexString(initialCMac);
            command += "1";  //  input switch
            command += "0";  //	 input format
        }

        if (securityLevel == SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC) {
            command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(skEnc.length()));
            command += skEnc;
        }

        command += initialApduHeader;
        command += "1";
        command += String.format("%02d", dgs.length);
        for (int i = 0; i < dgs.length; i++) {
            // SC_DG_Record
            command += String.format("%04X", dgs[i].ID);	// ID DG
            command += PersoDataGroup.DataType.toString(dgs[i].Type);	//  тип данных DG

            if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_ECB || dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC || dgs[i].Type == PersoDataGroup.DataType.DG_PIN		//  DGDecryption required
                    || dgs[i].Type == PersoDataGroup.DataType.DG_ENCRYPTED_DATA)
            {
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].DecryptionKey.length()));
                command += dgs[i].DecryptionKey;	//  DK - ключ расшифрования
                command += ";";	//  разделитель
                command += ";";	//  разделитель
                if (dgs[i].Type == PersoDataGroup.DataType.DG_KEYS_CBC) {
                    command += Util.byteArrayToHexString(dgs[i].IV);		//  Initialization Vector
                }
                command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(dgs[i].EncryptionKey.length()));
                command += dgs[i].EncryptionKey;//  EK - ключ шифрования
                command += ";";
            }

            command += String.format("%04X", dgs[i].Data.length);		//  длина данных DG
            // VALUE od DG
            command += Util.byteArrayToHexString(dgs[i].Data);
            command += ";";
        }	//  of!!! each data_group

        command += ":";	//  terminating symbol for SC_RamDG request
        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));

        // The reply must start with the digit '1'; the APDU is then cut out as in
        // prepareSmartCardApdu.
        if (response[0] != "1".getBytes()[0]) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Multiple APDUs NOT supported!");
        }
        /* Specific case*/
        byte[] apdu = new byte[response.length - 3];
        System.arraycopy(response, 1, apdu, 0, response.length - 3);

        return apdu;   //  поддерживается только одна APDU в ответе
    }

    /**
     * Sends JA with exactly 12 PAN digits and returns the reply body after the header without
     * parsing it.
     */
    @Override
    public byte[] GenerateRandomPin(String pan) throws PayShield9000Exception, IOException {

        String command = "JA";

        if (pan.length() != 12) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "PAN length must be 12 digits");
        }
        command += pan;

        return validateResponse(command.getBytes(), Exchange(command.getBytes()));
    }

    /**
     * Sends BA with the PIN padded to maxPinLength and the 12-digit PAN, so PIN "1234" becomes
     * "1234F". Returns the reply body without parsing it.
     */
    @Override
    public byte[] EncryptClearPin(
            String pan,
            String pin) throws PayShield9000Exception, IOException {
        
        if (pan.length() != 12) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "PAN length must be 12 digits");
        }
        
        if (pin.length() > maxPinLength) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                String.format("PIN length can not exceed %d digits", maxPinLength));
        }
        
        // pad the PIN with 'F' up to maxPinLength
        String padding = new String(new char[maxPinLength - pin.length()]).replace('\0', 'F');
        
        RubberByteArray command = new RubberByteArray("BA");
        command.Add(pin + padding);
        command.Add(pan);

        byte[] request = command.get();
        return validateResponse(request, Exchange(request));
    }

    /**
     * Sends PE with print format "C", the 12-digit PAN, the PIN bytes as text and the extra fields
     * separated by ';', none for an empty array. The reply body is discarded.
     */
    @Override
    public void PrintPin(
            String pan,
            byte[] pin,
            String[] additionalFieldsToPrint) throws PayShield9000Exception, IOException {
        if (pan.length() != 12) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                String.format("Invalid PAN length (%d)! It must be %d", pan.length(), 12));
        }

        String command = "PE";
        command += "C";  //	printFormat
        command += pan;
        command += new String(pin);
        for (int i = 0; i < additionalFieldsToPrint.length; i++) {
            if (i > 0) {
                command += ";";
            }
            command += additionalFieldsToPrint[i];
        }

        validateResponse(command.getBytes(), Exchange(command.getBytes()));
    }

    /**
     * Encrypts a PIN under a ZPK with JG in the chosen block format. Plus Network expects an
     * 18-character account field and every other format 12. Returns the reply body without parsing
     * it.
     */
    @Override
    public byte[] TranslatePin2EncryptedPinBlock(
            String pan,
            byte[] pin,
            PinBlockFormat pinBlockFormat,
            String zpk) throws PayShield9000Exception, IOException {
        
        int expectedPanLength = 0;

        switch (pinBlockFormat) {
            case PIN_FORMAT__PLUS_NETWORK: expectedPanLength = 18;
                break;
            default: expectedPanLength = 12;
        }
        
        if (pan.length() != expectedPanLength) {
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                                String.format("Invalid PAN length (%d)! It must be %d", pan.length(), expectedPanLength));
        }
        
        String command = "JG";
        command += getLmkSchemeLiteral(KeyLength.fromDoubleInt(zpk.length()));
        command += zpk;
        command += pinBlockFormat.toString();
        command += pan;
        command += new String(pin);
        return validateResponse(command.getBytes(), Exchange(command.getBytes()));
    }

    /**
     * Asks for length random bytes with N0, sending the count as three decimal digits (8 gives
     * "008"), and returns the first length bytes of the reply body.
     */
    @Override
    public byte[] generateRandom(int length) throws PayShield9000Exception, IOException {
        
        String command = "N0";
        command += String.format("%03d", length);
        
        byte[] response = validateResponse(command.getBytes(), Exchange(command.getBytes()));
        
        byte[] random = new byte[length];
        System.arraycopy(response, 0, random, 0, length);
        
        return random;
    }

    /**
     * Delegates with no public exponent, so no exponent field is sent.
     */
    @Override
    public PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage keyUsage,
            int keyLength,
            PublicKeyEncodingRule encRule) throws PayShield9000Exception, IOException {
        return GenerateRsaKey(keyUsage, keyLength, encRule, null);
    }
    
    /**
     * Generates an RSA key pair with EI. It sends the usage as a decimal number, the key length as
     * four digits and the encoding rule as two digits. An optional exponent follows as its bit
     * length in four digits and then its bytes.
     */
    @Override
    public PayShield9000RsaKey GenerateRsaKey(
            RsaKeyUsage keyUsage,
            int keyLength,
            PublicKeyEncodingRule encRule,
            Integer publicExponent) throws PayShield9000Exception, IOException {
        
        RubberByteArray command = new RubberByteArray("EI");
        command.Add(String.format("%d", keyUsage.get()));
        command.Add(String.format("%04d", keyLength));
        command.Add(String.format("%02d", encRule.get()));

        if (publicExponent != null) {
            String hexExp = Util.DEC2HEX(publicExponent);
            // The bit length comes from the hex string length: six hex characters make 3 bytes,
            // sent as "0024".
            command.Add(String.format("%04d", (hexExp.length() / 2) * 8));
            command.Add(Util.hexStringToByteArray(hexExp));
        }
        
        byte[] request = command.get();
        byte[] response = validateResponse(request, Exchange(request));
        
        PayShield9000RsaKey key = new PayShield9000RsaKey();
        key.EncodingRule = encRule;
        key.KeyUsage = keyUsage;
        // The reply body starts with the public key as a TLV; tlv.length() gives its value length.
        TLV tlv = new TLV(response);
        int pubKeyLength = tlv.length();
        int LengthSize = 0;
        
        // The public key is taken as the TLV bytes up to its end. The size of its header, 2, 3 or 4
        // bytes, depends on whether the value length is under 128 or under 256.
        if (pubKeyLength < 128) {
            LengthSize = 2; // length should be in hex presentation
        } else if (pubKeyLength < 256) {
            LengthSize = 3; // 0x81+XX
        } else {
            LengthSize = 4; // 0x84+XXXX
        }
        // A value length of 140 gives a 3-byte header, so PublicKey is bytes 0–142 and the private
        // key starts at 147, after the 4-character length.
        key.PublicKey = Arrays.copyOfRange(response, 0, LengthSize + pubKeyLength);
        //----------------------
        // Приватный ключ следует за публичным ключом и 4-значной длиной
        //----------------------
        key.PrivateExponent = Arrays.copyOfRange(response, LengthSize + pubKeyLength + 4, response.length);
        return key;
    }
    
    /**
     * Signs data with EW. It sends the hash identifier, two fixed "01" fields, the data length and
     * data, then after ';' the "99" flag and the private key with its length. Lengths are byte
     * counts in four decimal digits. The first four reply characters are a length field and are
     * dropped.
     */
    @Override
    public byte[] RsaSignatureCalculate(
            byte[] data,
            byte[] privateKey,
            HashAlgorithm hashAlg
    ) throws PayShield9000Exception, IOException {
        
        RubberByteArray command = new RubberByteArray("EW");
        command.Add(String.format("%02d", hashAlg.get()));
        command.Add("01"); // 0x01 -- Message
        command.Add("01"); // 0x01 -- Standard
        command.Add(String.format("%04d", data.length));
        command.Add(data);
        command.Add(";"); // sep
        command.Add("99"); // Private Key flag
        command.Add(String.format("%04d", privateKey.length));
        command.Add(privateKey);

        byte[] request = command.get();
        byte[] response = validateResponse(request, Exchange(request));
        return Arrays.copyOfRange(response, 4, response.length); // Strip response message length
    }
    
    /**
     * Checks a signature with EY. Returns normally when the HSM accepts it and throws through
     * validateResponse otherwise. The public key's MAC is first obtained by a separate EO
     * exchange, so two requests reach the HSM in that order.
     */
    @Override
    public void RsaSignatureValidate(
            byte[] data,
            byte[] signature,
            byte[] publicKey,
            HashAlgorithm hashAlg) throws PayShield9000Exception, IOException {
        
        RubberByteArray command = new RubberByteArray("EY");
        command.Add(String.format("%02d", hashAlg.get()));
        command.Add("01"); // 0x01 -- Message
        command.Add("01"); // 0x01 -- Standard
        command.Add(String.format("%04d", signature.length));
        command.Add(signature);
        command.Add(";"); // sep
        command.Add(String.format("%04d", data.length));
        command.Add(data);
        command.Add(";"); // sep
        byte[] authenticationData = null;
        // authenticationData is null here, so the EO request leaves out its optional
        // authentication field.
        byte[] mac = CalculateMacOfRsaPublicKey(publicKey, authenticationData);
        command.Add(mac);
        command.Add(publicKey); //: format should be: 1 byte - tag, 2 bytes - length, n bytes - data
        command.Add(authenticationData); //: 16 bytes
        
        byte[] request = command.get();
        validateResponse(request, Exchange(request));
    }
    
    /**
     * Sends EO with encoding rule COMPLEMENT_OF_TWO, the public key and, when present, the
     * authentication data. Returns the first four bytes of the reply body as the key's MAC.
     */
    private byte[] CalculateMacOfRsaPublicKey(byte[] publicKey, byte[] authenticationData)
            throws PayShield9000Exception, IOException {
        
        RubberByteArray command = new RubberByteArray("EO");
        command.Add(String.format("%02d", PublicKeyEncodingRule.COMPLEMENT_OF_TWO.get()));
        command.Add(publicKey); 
        if (authenticationData != null) {
            command.Add(authenticationData); // 16 bytes       
        }
        
        byte[] request = command.get();
        byte[] response = validateResponse(request, Exchange(request));
        
        // return 4 bytes of response
        return Arrays.copyOfRange(response, 0, 4);
    }
}
