/*
 * Runs a card applet that takes a PAN through STORE DATA, generates a 2048-bit RSA key pair on the
 * card, exports the key parts in chunks and signs host data with the private key. process reads a
 * state byte at offset 0 of EEPROM, and its personalised, keys-loaded and blocked flags decide
 * which commands may run. processSelect fetches the GlobalPlatform secure channel, so it must run
 * before any method that calls unwrapIncomingData or wrapAndSendData. Signing is spread over
 * several commands that share transient buffers, which are cleared on every SELECT and on
 * deselect.
 */
package ru.galtatra.common.kis.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import javacardx.crypto.Cipher;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

import visa.openplatform.OPSystem;

import ru.galtatra.common.kis.Common;

public class KeyInjectionApplet extends Applet {
    // constants for FCI
    static final byte FCI_TEMPLATE = (byte)0x6F;
    /**
     * Tags that processSelect writes into the FCI: 0x84 holds the applet AID, and 0xA5 is sent
     * with a zero length.
     */
    static final byte AID_Tag = (byte)0x84;
    static final byte Proprietary_Data_Template = (byte)0xA5;

    // constants
    private static final byte BITS_IN_BYTE = 8;
    private static final short CPLC_LENGTH = 4;
    // key sizes
    private static final short DES2_SIZE_IN_BITS = 128;
    private static final short DES2_LENGTH = DES2_SIZE_IN_BITS / BITS_IN_BYTE;
    private static final short RSA_SIZE_IN_BITS = 2048;
    /**
     * 256 bytes; the transient buffers below are sized in multiples of this, so a full modulus or
     * a signature always fits.
     */
    private static final short RSA_LENGTH = RSA_SIZE_IN_BITS / BITS_IN_BYTE;

    // инстанс объекта SecureChannel, предоставляемый GP
    private SecureChannel AppSecureChannel;
    // PAN, загружаемый через STORE DATA
    private byte[] PAN = new byte[6];
    // структуры данных для генерации подписи хэш-функцией
    MessageDigest SignatureDigest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
    /**
     * Collects the data to be signed across commands. On the last block it is zero-padded and
     * hashed, and afterwards it holds the RSA result that GET SIGNATURE reads; it is 512 bytes.
     */
    private byte[] SignatureBuffer;
    /**
     * Element 0 counts the valid bytes in SignatureBuffer: the input gathered so far before the
     * last block, and the signature length after it.
     */
    private short[] SignatureBufferCurrentOffset;
    // движок шифрования, который будет использован для получения подписи
    private Cipher RsaCipherPkcs = Cipher.getInstance(Cipher.ALG_RSA_PKCS1, false);
    // переменные для хранения ключей
    private KeyPair PermanentRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);
    // буфер для генерации ключей
    private byte[] rsaKeyBuffer;
    // рабочий буфер
    private byte[] workingBuffer;
    /**
     * Element 1 keeps the digest length of the last finished signature, and while it is non-zero
     * the next signing command starts over. Element 0 is the length checked before workingBuffer
     * is exported.
     */
    private short[] workingBufferLength;
    // класс-обертка для EEPROM
    ProtectedEEPROM EEPROM = new ProtectedEEPROM();

    /**
     * The buffers are CLEAR_ON_DESELECT, so their contents are lost when the applet is deselected.
     * Registration uses only the AID from the install parameters, whose first byte is its length;
     * for example, 0x07 followed by seven bytes registers a 7-byte AID.
     */
    protected KeyInjectionApplet(byte[] installData, short installOffset, byte installLength) {
        SignatureBuffer = JCSystem.makeTransientByteArray((short)(RSA_LENGTH * 2), JCSystem.CLEAR_ON_DESELECT);
        SignatureBufferCurrentOffset = JCSystem.makeTransientShortArray((short)1, JCSystem.CLEAR_ON_DESELECT);
        rsaKeyBuffer = JCSystem.makeTransientByteArray((short)(RSA_LENGTH * 2), JCSystem.CLEAR_ON_DESELECT);
        workingBuffer = JCSystem.makeTransientByteArray((short)(RSA_LENGTH * 4), JCSystem.CLEAR_ON_DESELECT);
        workingBufferLength = JCSystem.makeTransientShortArray((short)2, JCSystem.CLEAR_ON_DESELECT);
        // параметры AID, список привилегий и другие аргументы
        // мы пропускаем и учитываем только AID
        // длина AID находится по смещению installOffset, сам AID - с installOffset+1
        register(installData, (short)(installOffset + 1), installData[installOffset]);
    }

    /**
     * Called once by the card runtime at installation; the constructor registers the instance, so
     * the new object needs no further reference.
     */
    public static void install(byte[] installData, short installOffset, byte installLength) {
        new KeyInjectionApplet(installData, installOffset, installLength);
    }

    /**
     * INITIALIZE UPDATE, EXTERNAL AUTHENTICATE and GET STATUS run in any state. SELECT, STORE DATA
     * and SET STATUS are refused only when the blocked flag is set. The RSA commands must first
     * pass CheckAppState and CheckMediaInterface.
     */
    public void process(APDU apdu) {
        byte currentState = EEPROM.GetByte((short)0);
        // A masked state that is negative as a signed byte stops every command, SELECT included,
        // with the memory-error status.
        if ((currentState & Common.APP_STATE_MASK) < 0) ISOException.throwIt(Common.SW_MEMORY_ERROR);

        byte[] buffer = apdu.getBuffer();
        // Only the bits kept by Common.SM_MASK are compared, so class bytes that differ only in
        // masked-out bits reach the same branch.
        byte cla = (byte) (buffer[ISO7816.OFFSET_CLA] & Common.SM_MASK);
        byte ins = buffer[ISO7816.OFFSET_INS];

        if (cla == ISO7816.CLA_ISO7816) {
            switch (ins) {
                case ISO7816.INS_SELECT:
                    if ((currentState & Common.APP_STATE_BLOCKED_FLAG) != 0) ISOException.throwIt(Common.SW_SELECTED_FILE_INVALIDATED);
                    processSelect(apdu);
                    break;
                default:
                    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                    break;
            }
        } else if (cla == Common.CLA_PLAIN) {
            switch (ins) {
                case Common.INS_INITIALIZE_UPDATE:
                    apduInitializeUpdate(apdu);
                    break;
                case ISO7816.INS_EXTERNAL_AUTHENTICATE:
                    apduExternalAuthenticate(apdu);
                    break;
                case Common.INS_STORE_DATA:
                    if ((currentState & Common.APP_STATE_BLOCKED_FLAG) != 0) ISOException.throwIt(Common.SW_SELECTED_FILE_INVALIDATED);
                    apduStoreData(apdu);
                    break;
                case Common.INS_GENERATE_RSA_KEY:
                    // Key generation needs only the personalised flag; the signing and export
                    // commands below need the keys-loaded flag, which SET STATUS sets.
                    CheckAppState(currentState, Common.APP_STATE_PERSONALISED_FLAG);
                    CheckMediaInterface();
                    apduGenerateRsaKey(apdu);
                    break;
                case Common.INS_GENERATE_RSA_SIGN:
                    CheckAppState(currentState, Common.APP_STATE_KEYSLOADED_FLAG);
                    CheckMediaInterface();
                    apduRsaSignature(apdu);
                    break;
                case Common.INS_GET_SIZE_RSA_KEY:
                    CheckAppState(currentState, Common.APP_STATE_KEYSLOADED_FLAG);
                    CheckMediaInterface();
                    apduGetRsaKeySize(apdu);
                    break;
                case Common.INS_GET_RSA_KEY:
                    CheckAppState(currentState, Common.APP_STATE_KEYSLOADED_FLAG);
                    CheckMediaInterface();
                    apduGetRsaKey(apdu);
                    break;
                case Common.INS_SET_STATUS:
                    if ((currentState & Common.APP_STATE_BLOCKED_FLAG) != 0) ISOException.throwIt(Common.SW_SELECTED_FILE_INVALIDATED);
                    apduSetStatus(apdu);
                    break;
                case Common.INS_GET_STATUS:
                    apduGetStatus(apdu);
                    break;
                default:
                    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                    break;
            }
        } else {
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        }
    }

    /**
     * Always returns true, so selection itself is never refused here; the blocked check happens
     * when process handles the SELECT command.
     */
    public boolean select() {
        byte currentState = EEPROM.GetByte((short)0);
        if ((currentState & (byte) 0x00) != 0) {
            if (AppSecureChannel != null) {
                AppSecureChannel.resetSecurity();
                AppSecureChannel = null;
            }
        }
        return true;
    }
    public void deselect() {
        byte currentState = EEPROM.GetByte((short)0);
        if ((currentState & (byte) 0x00) != 0) {
            if (AppSecureChannel != null) {
                AppSecureChannel.resetSecurity();
                AppSecureChannel = null;
            }
        }
    }

    /**
     * Receives the command data and returns its length counted from ISO7816.OFFSET_CDATA. If the
     * channel requires command MAC or decryption (bits 0x03 of the security level), an empty body
     * is rejected and the whole command from offset 0 is unwrapped in place. Otherwise data are
     * simply received when Lc is non-zero.
     */
    private final short unwrapIncomingData(APDU apdu) {
        short securityLevel = AppSecureChannel.getSecurityLevel();
        byte[] buffer = apdu.getBuffer();
        short count = 0;
        if ((short)(securityLevel & 0x03) != 0) {
            if (buffer[ISO7816.OFFSET_LC] == 0) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
            count = apdu.setIncomingAndReceive();
            count = AppSecureChannel.unwrap(buffer, (short) 0, (short)(count + ISO7816.OFFSET_CDATA));
            // unwrap returns the length of the rebuilt command including its 5-byte header; for
            // example, a result of 21 leaves 16 data bytes.
            count -= ISO7816.OFFSET_CDATA;
        } else if (buffer[ISO7816.OFFSET_LC] != 0) {
            count = apdu.setIncomingAndReceive();
        }
        return count;
    }

    /**
     * When response MAC or encryption (bits 0x30) is required, the response is wrapped in place,
     * which can change its length, and exactly the length that wrap reports is sent.
     */
    private final short wrapAndSendData(APDU apdu, short offset, short length) {
        byte[] buffer = apdu.getBuffer();
        short securityLevel = AppSecureChannel.getSecurityLevel();
        short count = 0;
        if ((short)(securityLevel & 0x30) != 0) {
            count = AppSecureChannel.wrap(buffer, offset, length);
        } else {
            count = length;
        }
        apdu.setOutgoingAndSend(offset, count);
        return count;
    }

    void processSelect(APDU apdu) {
        // принимаем только SELECT этого апплета
        if (!selectingApplet()) ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
        // Each selection discards any partial or finished signature and any working data left from
        // before.
        ClearVars();
        // Fetched on every select so that later unwrap and wrap calls use the channel of the
        // current session.
        AppSecureChannel = GPSystem.getSecureChannel();
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        // формат FCI
        short offset = ISO7816.OFFSET_CDATA; // пропускаем заголовок

        // JCSystem.getAID().getBytes() возвращает текущий AID
        short AIDLength = JCSystem.getAID().getBytes(buffer, (short) (offset + 4));

        // FCI
        // *******************************************************************************************
        buffer[offset] = FCI_TEMPLATE;
        // The FCI layout is 6F L 84 La AID A5 00, where L counts every byte after itself; for a
        // 7-byte AID, L = 4 + 7 = 11 and 6 + 7 = 13 bytes are sent.
        buffer[(short) (offset + 1)] = (byte) (4 + AIDLength);
        // Tag for AID
        // Length of AID | AID | Proprietary_Data_Template | 0
        buffer[(short) (offset + 2)] = AID_Tag;
        buffer[(short) (offset + 3)] = (byte) AIDLength;
        buffer[(short) (offset + 4 + AIDLength)] = Proprietary_Data_Template;
        // длина Proprietary_Data_Template равна нулю
        buffer[(short) (offset + 4 + AIDLength + 1)] = 0;
        // подготавливаем ответные данные
        apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (6 + AIDLength));
    }
    /**
     * Both authentication steps pass the APDU to the secure channel, which handles it and returns
     * how many response bytes it left at OFFSET_CDATA; nothing is sent when that number is zero.
     */
    void apduInitializeUpdate(APDU apdu) {
        short len = AppSecureChannel.processSecurity(apdu);
        if (len != 0) apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
    }
    void apduExternalAuthenticate(APDU apdu) {
        short len = AppSecureChannel.processSecurity(apdu);
        if (len != 0) apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
    }
    void apduGetStatus(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // Unlike process, this compares the raw class byte, so data are unwrapped only when it
        // equals CLA_SECURED exactly; the reply is the single state byte.
        if (buffer[ISO7816.OFFSET_CLA] == Common.CLA_SECURED) {
            unwrapIncomingData(apdu);
        }
        buffer[ISO7816.OFFSET_CDATA] = EEPROM.GetByte((short)0);
        apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) 1);
    }
    void apduSetStatus(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // P1 must be 0x40, and P2 selects the target status.
        if (buffer[ISO7816.OFFSET_P1] != (byte) 0x40) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
        byte currentState = EEPROM.GetByte((short)0);
        switch (buffer[ISO7816.OFFSET_P2]) {
            case Common.APP_STATUS_PERSONALIZED:
                // Personalisation is allowed only when the whole state byte equals the installed
                // state, so any other flag already set prevents it.
                if (currentState != Common.APP_STATE_INSTALLED) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

                // After unwrapping, the command may carry no data; any remaining byte is rejected.
                if (unwrapIncomingData(apdu) != 0) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
                OPSystem.setCardContentState((byte) 0x0F);
                EEPROM.SetByte((short)0, (byte)(currentState | Common.APP_STATE_PERSONALISED_FLAG));
                break;
            case Common.APP_STATUS_INITIALIZED:
                // Requires a generated public key, so GENERATE RSA KEY must have run. The state
                // byte then gains both the personalised and keys-loaded flags in a single SetByte.
                if (!PermanentRsaPair.getPublic().isInitialized())
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

                if (unwrapIncomingData(apdu) != 0) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
                OPSystem.setCardContentState((byte) 0x0F);
                EEPROM.SetByte((short)0, (byte)(currentState | Common.APP_STATE_PERSONALISED_FLAG | Common.APP_STATE_KEYSLOADED_FLAG));
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
    }

    /**
     * Parses the body as a sequence of records, each a 2-byte DGI, a 1-byte length and that many
     * data bytes; for example, the DGI, 0x06 and six PAN bytes make a 9-byte record. Only the PAN
     * DGI is accepted. Any other DGI aborts with status 0x9301, but records earlier in the same
     * command have already been stored.
     */
    private void apduStoreData(APDU apdu) {
        short len = unwrapIncomingData(apdu);
        byte[] buffer = apdu.getBuffer();
        // DGI(2) || L(1) || данные || ...
        short offset  = ISO7816.OFFSET_CDATA;
        short remainingLength = len;

        while (remainingLength > 0) {
            short dgDataLength = retrieveNextDG(buffer, offset, remainingLength);
            // The record length includes its 3-byte header. retrieveNextDG has already checked
            // that the whole record fits in remainingLength, so the loop ends exactly at zero.
            short dgLength = (short)(3 + dgDataLength);
            short dgi = Util.getShort(buffer, offset);
            // обрабатываем DG
            switch (dgi) {
                case Common.DGI_PAN:
                    // PAN - ровно 6 байт
                    if (dgDataLength != PAN.length) ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    // DGI(2) || L(1) || -- начало данных --
                    Util.arrayCopyNonAtomic(buffer, (short)(offset + 2 + 1), PAN, (short)0, dgDataLength);
                    break;
                default:
                    ISOException.throwIt((short) 0x9301);
                    break;
            }
            remainingLength -= dgLength;
            offset += dgLength;
        }
    }
    /**
     * Checks that the 3-byte header and the data it announces both lie within the remaining bytes,
     * then returns the data length. The length byte is read unsigned, so 0x80 means 128, not -128.
     */
    private short retrieveNextDG(byte[] buffer, short offset, short remainingLength) {
        if (remainingLength < 3)
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        short dgDataLength = (short) (0xFF & buffer[(short) (offset + 2)]);
        if (remainingLength < (short) (3 + dgDataLength))
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        return dgDataLength;
    }
    /**
     * Unwraps first, so the secure channel checks the command before any key is generated. P1
     * selects the pair, and only the permanent pair is handled; the 6-byte reply holds three
     * 2-byte lengths.
     */
    private void apduGenerateRsaKey(APDU apdu) {
        // дешифруем данные
        unwrapIncomingData(apdu);
        byte[] buffer = apdu.getBuffer();
        // начинаем генерацию
        short responseLength = 0;
        switch (buffer[ISO7816.OFFSET_P1]) {
            case Common.PERMANENT_RSA_KEY: // генерация постоянной пары
                responseLength = GeneratePermanentRsaKey(apdu);
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, responseLength);
    }
    /**
     * Does not unwrap itself: each branch unwraps its own command, and the reply is then wrapped
     * here.
     */
    private void apduRsaSignature(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        short responseLength = 0;
        switch (buffer[ISO7816.OFFSET_P1]) {
            case Common.GENERATE_SIGNATURE: // генерация подписи
                responseLength = apduGenerateRsaSignature(apdu);
                break;
            case Common.GET_SIGNATURE: // получение сгенерированной подписи
                responseLength = apduGetSignature(apdu);
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, responseLength);
    }
    /**
     * Unwraps first, then P1 must name the permanent pair; the reply is six bytes.
     */
    private void apduGetRsaKeySize(APDU apdu) {
        // дешифруем данные
        unwrapIncomingData(apdu);
        byte[] buffer = apdu.getBuffer();
        short responseLength = 0;
        switch (buffer[ISO7816.OFFSET_P1]) {
            case Common.PERMANENT_RSA_KEY: // постоянная пара
                responseLength = GetPermanentRsaKeySize(apdu);
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, responseLength);
    }
    /**
     * Gathers data over several commands and signs on the last block. With P2 NOT_LAST_BLOCK it
     * only appends. With THE_LAST_BLOCK it pads, hashes with SHA, encrypts the digest with the
     * private key under PKCS#1 and replies with the 2-byte signature length. The signature stays
     * in SignatureBuffer for GET SIGNATURE.
     */
    private short apduGenerateRsaSignature(APDU apdu)
    {
        // check that key is initialized
        if (!PermanentRsaPair.getPrivate().isInitialized())
            ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

        byte[] buffer = apdu.getBuffer();
        short length = 0;
        length = unwrapIncomingData(apdu);
        short responseLength = 0;

        // data after a finished signature (its digest length is kept) start a new one
        if (workingBufferLength[1] != 0) {
            SignatureBufferCurrentOffset[0] = 0;
            workingBufferLength[1] = 0;
        }

        // dataToSign
        if (length > 0)
        {
            // The total input is capped by the 512-byte buffer; for example, with 500 bytes
            // already held, a 20-byte block is refused.
            if (length > (short)(SignatureBuffer.length - SignatureBufferCurrentOffset[0]))
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, SignatureBuffer, SignatureBufferCurrentOffset[0], length);
            SignatureBufferCurrentOffset[0] += length;
        }

        switch (buffer[ISO7816.OFFSET_P2])
        {
            case Common.NOT_LAST_BLOCK: // data part continued
                break;

            case Common.THE_LAST_BLOCK: // data part finished
                // current representation is a RSA with PKCS#1 v1.5 pad type 1
                // data is zero-padded to a multiple of 8 bytes
                byte paddingLength = (byte)(8 - ((byte)SignatureBufferCurrentOffset[0] & 0x07) & 0x07);
                if (paddingLength != 0)
                {
                    if (paddingLength > (short)(SignatureBuffer.length - SignatureBufferCurrentOffset[0]))
                        ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
                    Util.arrayFillNonAtomic(SignatureBuffer, SignatureBufferCurrentOffset[0], paddingLength, (byte)0);
                    SignatureBufferCurrentOffset[0] += paddingLength;
                }
                RSAPrivateKey rsaPrivateKey = (RSAPrivateKey)PermanentRsaPair.getPrivate();

                try
                {
                    // The digest goes to the start of workingBuffer. Its length, 20 bytes for
                    // SHA-1, is kept in workingBufferLength[1], which also marks the signature as
                    // finished.
                    workingBufferLength[1] = SignatureDigest.doFinal(SignatureBuffer, (short)0, SignatureBufferCurrentOffset[0], workingBuffer, (short)0);
                }
                catch (CryptoException ce) {
                    // Crypto failures are reported as SW_UNKNOWN plus the reason code of the
                    // CryptoException.
                    ISOException.throwIt((short)(ISO7816.SW_UNKNOWN + ce.getReason()));
                }

                try
                {
                    RsaCipherPkcs.init(rsaPrivateKey, Cipher.MODE_ENCRYPT);
                    // The signature overwrites the input from offset 0, and the offset counter
                    // becomes its length, 256 bytes for this 2048-bit key.
                    SignatureBufferCurrentOffset[0] = RsaCipherPkcs.doFinal(workingBuffer, (short) 0, workingBufferLength[1], SignatureBuffer, (short) 0);
                    Util.setShort(buffer, ISO7816.OFFSET_CDATA, SignatureBufferCurrentOffset[0]);
                    responseLength += 2;
                }
                catch (CryptoException ce) {
                    ISOException.throwIt((short)(ISO7816.SW_UNKNOWN + ce.getReason()));
                }
                break;

            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        return responseLength;
    }

    /**
     * Generates a new pair, replacing any earlier one. Reports the byte lengths of the modulus,
     * public exponent and private exponent as three big-endian shorts; each getter writes its
     * value into rsaKeyBuffer only so that its length can be read.
     */
    private short GeneratePermanentRsaKey(APDU apdu) {
        // генерируем пару
        byte[] buffer = apdu.getBuffer();
        PermanentRsaPair.genKeyPair();
        RSAPublicKey  publicKey = (RSAPublicKey)PermanentRsaPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey)PermanentRsaPair.getPrivate();
        // возвращаем длины: модуля, открытой экспоненты, закрытой экспоненты
        short responseLength = 0;
        // MOD
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), publicKey.getModulus(rsaKeyBuffer, (short) 0));
        responseLength += 2;
        // pub EX
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), publicKey.getExponent(rsaKeyBuffer, (short) 0));
        responseLength += 2;
        // priv EX
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), privateKey.getExponent(rsaKeyBuffer, (short) 0));
        responseLength += 2;

        return responseLength;
    }

    /**
     * Reports the same three lengths as GeneratePermanentRsaKey, but for the existing pair and
     * without generating a new one.
     */
    private short GetPermanentRsaKeySize(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        RSAPublicKey  publicKey = (RSAPublicKey)PermanentRsaPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey)PermanentRsaPair.getPrivate();
        // возвращаем длины: модуля, открытой экспоненты, закрытой экспоненты
        short responseLength = 0;
        // MOD
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), publicKey.getModulus(rsaKeyBuffer, (short) 0));
        responseLength += 2;
        // pub EX
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), publicKey.getExponent(rsaKeyBuffer, (short) 0));
        responseLength += 2;
        // priv EX
        Util.setShort(buffer, (short)(ISO7816.OFFSET_CDATA + responseLength), privateKey.getExponent(rsaKeyBuffer, (short) 0));
        responseLength += 2;

        return responseLength;
   }
    /**
     * Exports one slice of a key component. The 4-byte body holds a big-endian offset and length,
     * P1 names the pair and P2 the component. Components are read into rsaKeyBuffer again on every
     * call, so a 256-byte modulus can be fetched as offset 0, length 255, then offset 255, length
     * 1.
     */
    private void apduGetRsaKey(APDU apdu) {
        // дешифруем данные
        short count = unwrapIncomingData(apdu);
        byte[] buffer = apdu.getBuffer();
        if (count != 4) // входные данные содержат смещение и размер
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

        // ищем, какой ключ экспортировать
        KeyPair kp = null;
        switch (buffer[ISO7816.OFFSET_P1]) {
            case Common.PERMANENT_RSA_KEY:
                kp = PermanentRsaPair;
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        // ищем, какую часть ключа экспортировать (модуль|экспонента)
        byte[] data = null;
        short len = 0;
        RSAPublicKey publicKey = (RSAPublicKey)kp.getPublic();
        switch (buffer[ISO7816.OFFSET_P2]) {
            case Common.RSA_COMPONENT_MODULUS:
                if (!publicKey.isInitialized()) ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
                len = publicKey.getModulus(rsaKeyBuffer, (short) 0);
                data = rsaKeyBuffer;
                break;
            case Common.RSA_COMPONENT_PUBLIC_EXPONENT:
                if (!publicKey.isInitialized()) ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
                len = publicKey.getExponent(rsaKeyBuffer, (short) 0);
                data = rsaKeyBuffer;
                break;
            case Common.RSA_COMPONENT_PRIVATE_EXPONENT: // рабочий буфер
                // The working-buffer component needs P1 equal to POS_RSA_KEY as well as a non-zero
                // stored length.
                if (buffer[ISO7816.OFFSET_P1] != Common.POS_RSA_KEY) ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                if (workingBufferLength[0] == 0) ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
                len = workingBufferLength[0];
                data = workingBuffer;
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        // экспортируем
        short dataOffset = Util.getShort(buffer, ISO7816.OFFSET_CDATA);
        short dataLength = Util.getShort(buffer, (short)(ISO7816.OFFSET_CDATA + 2));
        // A slice is at most 255 bytes and must end within the component; offset 200 with length
        // 60 on a 256-byte modulus is refused, since 260 > 256.
        if (dataLength > 255 || (short)(dataOffset + dataLength) > len)
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);

        // The slice is copied over the request in the APDU buffer, then wrapped and sent.
        Util.arrayCopyNonAtomic(data, dataOffset, buffer, ISO7816.OFFSET_CDATA, dataLength);
        wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, dataLength);
    }
    /**
     * Returns a slice of SignatureBuffer in the same way apduGetRsaKey does for keys. Only P2 0 is
     * accepted, and the caller wraps and sends the returned length.
     */
    private short apduGetSignature(APDU apdu) {
        short count = 0;
        byte[] buffer = apdu.getBuffer();
        count = unwrapIncomingData(apdu);
        if (count != 4) // входные данные содержат смещение и размер
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

        byte[] data = null;
        short len = 0;
        // проверяем P2
        switch (buffer[ISO7816.OFFSET_P2]) {
            case 0: // генерируемая подпись
                // A zero count means nothing has been signed or gathered since the last select.
                if (SignatureBufferCurrentOffset[0] == 0) ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
                len = SignatureBufferCurrentOffset[0];
                data = SignatureBuffer;
                break;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
                break;
        }
        // экспортируем
        short dataOffset = Util.getShort(buffer, ISO7816.OFFSET_CDATA);
        short dataLength = Util.getShort(buffer, (short)(ISO7816.OFFSET_CDATA + 2));
        if (dataLength > 255 || (short)(dataOffset + dataLength) > len)
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);

        Util.arrayCopyNonAtomic(data, dataOffset, buffer, ISO7816.OFFSET_CDATA, dataLength);
        return dataLength;
    }
    // private-методы
    private void ClearVars() {
        // Also zeroes both counters, so a GET SIGNATURE before any signing is refused.
        Util.arrayFillNonAtomic(SignatureBuffer, (short)0, (short)SignatureBuffer.length, (byte)0);
        SignatureBufferCurrentOffset[0] = 0;
        Util.arrayFillNonAtomic(workingBuffer, (short)0, (short) workingBuffer.length, (byte)0);
        workingBufferLength[0] = 0; workingBufferLength[1] = 0;
    }
    // protocol valid check
    private void CheckMediaInterface()
    {
        // Only contact and USB media are accepted, so the key and signing commands are refused
        // over any other interface, such as contactless.
        byte mediaType = (byte) (APDU.getProtocol() & APDU.PROTOCOL_MEDIA_MASK); // keep media bits only
        if (mediaType != APDU.PROTOCOL_MEDIA_DEFAULT && mediaType != APDU.PROTOCOL_MEDIA_USB)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    /**
     * The blocked flag is checked first; after that, it is enough for any one bit of requiredState
     * to be set in state.
     */
    private void CheckAppState(byte state, byte requiredState)
    {
        if ((state & Common.APP_STATE_BLOCKED_FLAG) != 0) ISOException.throwIt(Common.SW_SELECTED_FILE_INVALIDATED);
        if ((state & requiredState) == 0) ISOException.throwIt(Common.SW_MEMORY_ERROR);
    }
}
