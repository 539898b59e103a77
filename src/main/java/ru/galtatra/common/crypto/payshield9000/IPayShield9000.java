/*
 * Declares the operations a client can request from the HSM: echo and print settings, key
 * component and key generation, key import, export and LMK-to-LMK translation, data encryption and
 * MAC, PIN generation and translation, RSA keys and signatures, and smart card secure channel
 * setup with APDU preparation. Every method declares both IOException and PayShield9000Exception,
 * so callers must handle each. The nested enums pair constants with numeric codes. Their fromCode
 * and fromISO lookups throw PayShield9000Exception with EX_INTERNAL_ERROR for any number they do
 * not map.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.io.IOException;
import java.util.List;

import ru.galtatra.common.crypto.CipherMode;
import ru.galtatra.common.crypto.PaddingMode;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.ExportFormat;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyLength;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyType;

public interface IPayShield9000 {

    byte[] echo(byte[] data) throws PayShield9000Exception, IOException;
    void SetPrintFormat(String format) throws PayShield9000Exception, IOException;


    PciHsmComplianceStatus RetrievePciHsmComplianceStatus() throws IOException, PayShield9000Exception;

    /**
     * The three GenerateComponent overloads differ only in extra arguments: either a part number
     * with a parts count, or a print format with print fields.
     */
    PayShield9000Key GenerateComponent(KeyType keyType, KeyLength keyLength) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateComponent(KeyType keyType, KeyLength keyLength, int partNumber, int partsCount) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateComponent(KeyType keyType, KeyLength keyLength, String printFormat, String printFields) throws PayShield9000Exception, IOException;

    /**
     * The later overloads add export under another key in a chosen ExportFormat, and the longest
     * form also takes a master key blob and diversification data.
     */
    PayShield9000Key GenerateKey(KeyType keyType, KeyLength keyLength) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateKey(KeyType keyType, KeyLength keyLength, KeyType exportKeyType, String exportKey, ExportFormat exportFormat) throws PayShield9000Exception, IOException;

    PayShield9000Key GenerateKey(KeyType keyType, KeyLength keyLength, KeyType masterKeyType, String masterKeyBlob, String diversificationData, KeyType exportKeyType, String exportKeyBlob, ExportFormat exportFormat) throws PayShield9000Exception, IOException;


    PayShield9000Key ExportKey(KeyType targetKeyType, String keyToExport, KeyType exportKeyType, String exportKey, ExportFormat exportFormat, int keyVersion) throws PayShield9000Exception, IOException;

    PayShield9000Key ImportKey(KeyType keyType, String importKeyBlob, ExportFormat importFormat, String zmkKeyBlob) throws PayShield9000Exception, IOException;

    PayShield9000Key CreateKeyFromComponents(KeyType keyType, String[] components) throws PayShield9000Exception, IOException;

    byte[] encrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, KeyType keyType, String key) throws PayShield9000Exception, IOException;

    byte[] encrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, KeyType keyType, String key, String ksn) throws PayShield9000Exception, IOException;

    byte[] decrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, KeyType keyType, String key) throws PayShield9000Exception, IOException;

    byte[] decrypt(byte[] data, PaddingMode paddingMode, CipherMode cipherMode, KeyType keyType, String key, String ksn) throws PayShield9000Exception, IOException;

    byte[] recrypt(byte[] data, CipherMode srcCipherMode, KeyType srcKeyType, String srcKey, CipherMode dstCipherMode, KeyType dstKeyType, String dstKey) throws PayShield9000Exception, IOException;

    byte[] recryptPin(byte[] data, PinBlockFormat pinBlockFormatSrc, String pinKeyUnderLmkSrc, String panSrc, PinBlockFormat pinBlockFormatDst, String pinKeyUnderLmkDst) throws PayShield9000Exception, IOException;

    byte[] recryptPinDUKPT(byte[] data, String bdkUnderLmkSrc, String KSN, String panSrc, String pinKeyUnderLmkDst) throws PayShield9000Exception, IOException;

    /**
     * calculateMac and VerifyMac take the same first four arguments; VerifyMac adds the MAC to
     * check and answers with a boolean instead of bytes.
     */
    byte[] calculateMac(boolean useX9_19, KeyType keyType, String key, byte[] data
    ) throws PayShield9000Exception, IOException;

    boolean VerifyMac(boolean useX9_19, KeyType keyType, String key, byte[] data, byte[] mac
    ) throws PayShield9000Exception, IOException;

    byte[] tr31GenerateAndExportIPEK() throws IOException, PayShield9000Exception;

    String TranslateDesKeyFromLmkToLmk(LmkTranslationMode mode, KeyType keyType, String keyUnderLmkSrc) throws PayShield9000Exception, IOException;

    String translatePrivateRsaKeyFromLmkToLmk(String keyUnderLmk) throws PayShield9000Exception, IOException;

    String translatePublicRsaKeyFromLmkToLmk(String keyUnderLmk) throws PayShield9000Exception, IOException;

    /**
     * Takes host and card values such as challenges, sequence counter and card cryptogram, and
     * returns them as one SmartCardSecureChannelParams whose SkENC, SkMAC, SkDEC and SkRMAC fields
     * hold keys.
     */
    SmartCardSecureChannelParams establishSmartCardSecureChannel(
            SecureChannelMethod secureChannelMethod,
            String persoMK,
            byte[] kdd,
            String ckEnc,
            String ckMac,
            String ckDec,
            ExportFormat derivedKeysFormat,
            byte[] hostChallenge,
            byte[] sequenceCounter,
            byte[] cardChallenge,
            byte[] cardCryptogramm,
            byte[] initialApduHeader,
            SecurityLevel securityLevel
    ) throws PayShield9000Exception, IOException;


    List<byte[]> prepareSmartCardApdu(
            SecurityLevel securityLevel,
            String skMac,
            byte[] initialCMac,
            String skEnc,
            byte[] initialApduHeader,
            PersoDataGroup[] datagroups
    ) throws PayShield9000Exception, IOException;

    byte[] GenerateRandomPin(String panForPin) throws PayShield9000Exception, IOException;

    byte[] EncryptClearPin(String panForPin, String pinText) throws PayShield9000Exception, IOException;

    void PrintPin(String panForPin, byte[] pinblock, String[] lines) throws PayShield9000Exception, IOException;

    byte[] TranslatePin2EncryptedPinBlock(String pan, byte[] pin, PinBlockFormat pinBlockFormat,
                                          String zpk) throws PayShield9000Exception, IOException;

    byte[] generateRandom(int length) throws PayShield9000Exception, IOException;


    /**
     * The second overload only adds publicExponent, boxed as Integer so that a caller can pass
     * null.
     */
    PayShield9000RsaKey GenerateRsaKey(RsaKeyUsage keyUsage, int keySize,
                                       PublicKeyEncodingRule pkEncodingRule) throws PayShield9000Exception, IOException;


    PayShield9000RsaKey GenerateRsaKey(RsaKeyUsage keyUsage, int keySize,
                                       PublicKeyEncodingRule pkEncodingRule, Integer publicExponent) throws PayShield9000Exception, IOException;

    byte[] RsaSignatureCalculate(byte[] dataIncludingHeader, byte[] privateKeyUnderLmk,
                                 HashAlgorithm hashAlgorithm) throws PayShield9000Exception, IOException;

    /**
     * Its result is void, unlike the boolean from VerifyMac, so the outcome reaches the caller
     * only as a normal return or an exception.
     */
    void RsaSignatureValidate(byte[] dataIncludingHeader, byte[] signature, byte[] publicKey, HashAlgorithm hashAlgorithm) throws PayShield9000Exception, IOException;


    /**
     * Declaration order differs from code order: YES is 1 while the two NO variants are 0 and 2,
     * so ordinal() cannot stand in for toInt().
     */
    enum PciHsmComplianceStatus {
        PCI_HSM_COMPLIANCE__YES(1),
        PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION(0),
        PCI_NSM_COMPLIANCE__NO_EXCLUDING_KEY_SEPARATION(2);

        private int code;

        PciHsmComplianceStatus(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Reverses toInt(): 0, 1 and 2 map back to the three constants, and any other value, such
         * as 3 or -1, throws PayShield9000Exception.
         */
        public static PciHsmComplianceStatus fromCode(int code) throws PayShield9000Exception {
            switch (code) {
                case 0:
                    return PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION;
                case 1:
                    return PCI_HSM_COMPLIANCE__YES;
                case 2:
                    return PCI_NSM_COMPLIANCE__NO_EXCLUDING_KEY_SEPARATION;
                default:
                    throw new PayShield9000Exception(
                            PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Unsupported PCI HSM Compliance Status!");
            }
        }
    }

    /**
     * The codes are sparse (1 to 5, then 34, 35, 41, 42 and 47), so a code cannot be used as an
     * index into values().
     */
    enum PinBlockFormat {
        PIN_FORMAT__X9_8_0(1),
        PIN_FORMAT__DOCUTEL_ATM(2),
        PIN_FORMAT__DIEBOLD_IBM_ATM(3),
        PIN_FORMAT__PLUS_NETWORK(4),
        PIN_FORMAT__ISO_9564_1(5),
        PIN_FORMAT__EMV_96(34),
        PIN_FORMAT__MC_PAY_NOW(35),
        PIN_FORMAT__VISA_AMEX_NEW_PIN(41),
        PIN_FORMAT__VISA_AMEX_ANY_PIN(42),
        PIN_FORMAT__ISO_9564_3(47)
        ;

        private int code;

        PinBlockFormat(int code) {
            this.code = code;
        }

        /**
         * Parses a decimal string, so "05" gives 5. A non-numeric string makes Integer.parseInt
         * throw NumberFormatException before the field is set.
         */
        PinBlockFormat(String thalesCode) {
            this(Integer.parseInt(thalesCode));
        }

        public int toInt() {
            return code;
        }

        /**
         * Zero-pads the code to two digits, so PIN_FORMAT__X9_8_0 prints as "01" and
         * PIN_FORMAT__ISO_9564_3 as "47". name() still returns the constant name.
         */
        @Override
        public String toString() {
            return String.format("%02d", toInt());
        }

        /**
         * Maps ISO format numbers 0 to 3 onto four constants whose own codes differ: for example,
         * ISO 1 gives PIN_FORMAT__ISO_9564_1, whose code is 5 and prints as "05". Any other number
         * throws PayShield9000Exception.
         */
        public static PinBlockFormat fromISO(int fmt) throws PayShield9000Exception {
            switch (fmt) {
                case 0:
                    return PIN_FORMAT__X9_8_0;
                case 1:
                    return PIN_FORMAT__ISO_9564_1;
                case 2:
                    return PIN_FORMAT__EMV_96;
                case 3:
                    return PIN_FORMAT__ISO_9564_3;
                default:
                    throw new PayShield9000Exception(
                            PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Unsupported ISO PIN-block format!");
            }
        }

        /**
         * Inverse of fromISO for the same four constants, so fromISO(x.toISO()) returns x for
         * them. The other six constants fall through the switch and get -1, which fromISO rejects.
         */
        public int toISO() {
            switch (this
            ) {
                case PIN_FORMAT__X9_8_0:
                    return 0;
                case PIN_FORMAT__ISO_9564_1:
                    return 1;
                case PIN_FORMAT__EMV_96:
                    return 2;
                case PIN_FORMAT__ISO_9564_3:
                    return 3;
            }
            return -1;
        }
    }


    enum LmkTranslationMode {
        LMK_TRANSLATION_MODE__MIGRATE_ONLY,
        LMK_TRANSLATION_MODE__RECRYPT_ONLY,
        LMK_TRANSLATION_MODE__MIGRATE_AND_RECRYPT
    }


    /**
     * The codes skip 3, so fromCode(3) throws even though 2 and 4 are accepted.
     */
    enum SecureChannelMethod {
        SEC_CH__GP_SCP02_i15_Keys_Derived(0),
        SEC_CH__GP_SCP02_i15_Keys_Provided(1),
        SEC_CH__PayPass_MagStripe(2),
        SEC_CH__GP_SCP02_i55_Keys_Derived(4),
        SEC_CH__GP_SCP02_i55_Keys_Provided(5);

        private int code;

        SecureChannelMethod(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Returns the first character of the decimal code. For these single-digit codes that is
         * the whole code, for example '4' for SEC_CH__GP_SCP02_i55_Keys_Derived; a code of 10 or
         * more would keep only its first digit.
         */
        public char toChar() {
            return String.format("%d", code).charAt(0);
        }

        /**
         * Reverses toInt(): 0, 1, 2, 4 and 5 map back to their constants, and anything else
         * throws.
         */
        public static SecureChannelMethod fromCode(int code) throws PayShield9000Exception {
            switch (code) {
                case 0:
                    return SEC_CH__GP_SCP02_i15_Keys_Derived;
                case 1:
                    return SEC_CH__GP_SCP02_i15_Keys_Provided;
                case 2:
                    return SEC_CH__PayPass_MagStripe;
                case 4:
                    return SEC_CH__GP_SCP02_i55_Keys_Derived;
                case 5:
                    return SEC_CH__GP_SCP02_i55_Keys_Provided;
                default:
                    throw new PayShield9000Exception(
                            PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,
                            "Unsupported Secure Channel Method!");
            }
        }

    }

    /**
     * Values 0 to 4 follow declaration order, so get() equals ordinal(). No lookup from a value
     * back to a constant is provided.
     */
    enum RsaKeyUsage {
        SIGNATURE_ONLY(0),
        KEY_MANAGEMENT_ONLY(1),
        BOTH_SIGNATURE_AND_KEY_MANAGEMENT(2),
        ICC_KEY(3),
        GENERAL_PURPOSE_DECRYPTION_OF_DATA(4);

        private int val;

        RsaKeyUsage(int val) {
            this.val = val;
        }

        public int get() {
            return val;
        }
    }

    /**
     * Values 1 to 8 follow declaration order, so get() is ordinal() + 1; SHA_256, for example,
     * gives 6.
     */
    enum HashAlgorithm {
        SHA_1(1), MD5(2), ISO_10118_2(3), NO_HASH(4), SHA_224(5), SHA_256(6), SHA_384(7), SHA_512(8);

        private int val;

        HashAlgorithm(int val) {
            this.val = val;
        }

        public int get() {
            return val;
        }
    }

    /**
     * UNSIGNED gives 1 and COMPLEMENT_OF_TWO gives 2, which is again ordinal() + 1.
     */
    enum PublicKeyEncodingRule {
        UNSIGNED(1), COMPLEMENT_OF_TWO(2);

        private int val;

        PublicKeyEncodingRule(int val) {
            this.val = val;
        }

        public int get() {
            return val;
        }
    }

    /**
     * A mutable holder with public fields. Only ExternalAuthenticateCommand is set by the
     * constructor; the four key fields stay null until assigned.
     */
    class SmartCardSecureChannelParams {
        public byte[] ExternalAuthenticateCommand;
        public PayShield9000Key SkENC;
        public PayShield9000Key SkMAC;
        public PayShield9000Key SkDEC;
        public PayShield9000Key SkRMAC;

        /**
         * Allocates a zero-filled array of the given length, so a length of 0 gives an empty array
         * and a negative length throws NegativeArraySizeException.
         */
        public SmartCardSecureChannelParams(int externalAuthenticateCommandLength
        ) {
            this.ExternalAuthenticateCommand = new byte[externalAuthenticateCommandLength];
        }
    }

}
