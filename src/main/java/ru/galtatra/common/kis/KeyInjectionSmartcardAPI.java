package ru.galtatra.common.kis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.Util;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.smartcard.globalplatform.GlobalPlatformApi;
import ru.galtatra.common.smartcard.globalplatform.ISecureChannel;
import ru.galtatra.common.smartcard.globalplatform.SecureChannelDummy;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;

public class KeyInjectionSmartcardAPI extends GlobalPlatformApi {
    private static final Logger LOG = LoggerFactory.getLogger(KeyInjectionSmartcardAPI.class);

    private static final String aid = "F643494E5041534B4559494E4A454354";
    /**
     * 255 is the largest body a one-byte Lc can announce in a short APDU. Every chunked transfer
     * here splits at this size.
     */
    private static final short maxApduDataLength = 255;  // максимальная длина данных в одной APDU
    /**
     * Constructor
     * @param reader SmartCardReader with opened connection to card reader
     * @param secureChannel ISecureChannel with initialized secure channel
     */
    public KeyInjectionSmartcardAPI(SmartCardReader reader, ISecureChannel secureChannel) {
        super(reader, secureChannel);
    }

    /**
     * Constructor without secure channel.
     * @param reader SmartCardReader with opened connection to card reader
     */
    public KeyInjectionSmartcardAPI(SmartCardReader reader) {
        // Commands are still built through PrepareCommand, here with a SecureChannelDummy.
        super(reader, new SecureChannelDummy());
    }


    // <editor-fold defaultstate="collapsed" desc="GP commands">
    @Override
    public byte [] Select() throws SmartCardReaderException, SmartCardException {
        // Selects this applet by its fixed AID, converted from the hex string above.
        return super.Select(Util.hexStringToByteArray(aid));
    }
    // </editor-fold>

    public class RsaKey {
        public byte[] modulus = null;
        public byte[] publicExponent = null;
        public byte[] privateExponent = null;

        public RsaKey(byte [] modulus, byte[] publicExponent, byte[] privateExponent) {
            this.modulus = modulus;
            this.publicExponent = publicExponent;
            this.privateExponent = privateExponent;
        }
    }

    /**
     * Команда проверки/загрузки ПИНов
     * @param pinGroup - PIN Group
     * @param pinValue - PIN Value
     * @throws Exception
     */
    public void VerifyPin(byte pinGroup, byte[] pinValue) throws Exception {
        // P1 is 0 and P2 selects the PIN group.
        byte[] apduHeader = {
                Common.CLA_PLAIN, Common.INS_VERIFY, (byte)0x00,pinGroup
        };

        byte[] command = secureChannel.PrepareCommand(apduHeader, pinValue);
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to verify PIN");
    }

    /**
     * Обновление ПИНа
     * @param pinGroup - PIN Group
     * @param pinValue - PIN Value
     * @throws Exception
     */
    @Deprecated
    public void SetPin(byte pinGroup, byte[] pinValue) throws Exception {
        // Builds the APDU by hand and does not go through secureChannel. The Lc byte keeps only
        // the low 8 bits of the length, so pinValue must be at most 255 bytes.
        RubberByteArray command = new RubberByteArray(new byte [] {
                Common.CLA_PLAIN, Common.INS_PUT_DATA, (byte) 0x01,pinGroup, (byte)pinValue.length
        });
        command.Add(pinValue);
        SmartCardReader.CardResponse res = this.reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set PIN");

    }

    /**
     * Загрузка Mac ключа
     * @param keyValue - key Value
     * @throws Exception
     */
    @Deprecated
    public void SetMacKey(byte[] keyValue) throws Exception {
        // Same layout as SetPin, with MAC_KEY in P2. keyValue must be at most 255 bytes.
        RubberByteArray command = new RubberByteArray(new byte [] {
                Common.CLA_PLAIN, Common.INS_PUT_DATA, (byte) 0x01, Common.MAC_KEY, (byte)keyValue.length
        });
        command.Add(keyValue);
        SmartCardReader.CardResponse res = this.reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set MAC key");
    }

    /**
     * Генерация сессионного ключа (для последующей его выгрузки)
     * @return RsaKey
     * @throws Exception
     */
    public RsaKey generateSessionRsaKey() throws Exception {

        byte [] apduHeader = {
                Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, Common.SESSION_RSA_KEY,(byte)0x00
        };
        byte[] command = this.secureChannel.PrepareCommand(apduHeader,new byte[0]);
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to generate Session RSA key");

        // The reply holds three 2-byte lengths: modulus at offset 0, public exponent at 2, private
        // exponent at 4.
        if(res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }

        byte[] modulus = getRsaComponent(Common.SESSION_RSA_KEY,
                Common.RSA_COMPONENT_MODULUS, Util.getShort(res.data, 0));
        byte[] publicExponent = getRsaComponent(Common.SESSION_RSA_KEY,
                Common.RSA_COMPONENT_PUBLIC_EXPONENT, Util.getShort(res.data, 2));

        // Only the public part is fetched, so privateExponent stays null.
        return new RsaKey(modulus, publicExponent, null);
    }

    /**
     * Генерация постоянного ключа
     * @return длина блока с длинами компонентов ключа
     * @throws Exception
     */
    public short GenerateRsaKey() throws Exception {

        byte [] apduHeader = {Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, Common.PERMANENT_RSA_KEY,(byte)0x00};
        short result = 0;
        byte[] command = this.secureChannel.PrepareCommand(apduHeader,new byte[0]);
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to generate permanent RSA key");

        if(res.data.length != 6) {
            throw new Exception("Invalid size of block with permanent RSA key components lengths");
        }

        // This is only reached when the length is 6, so the return value is always 6, not a key
        // length.
        result = (short) res.data.length;
        return result;
    }

    /**
     * Генерация ключа ВТ из зашифрованных данных
     * @return RsaKey
     * @throws Exception
     */
    public RsaKey GeneratePosRsaKey(byte[] encryptedSK ) throws Exception {
        SmartCardReader.CardResponse res;
        // Only CLA, INS and P1 go here; sendData appends the block flag as P2.
        byte [] command = {Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, Common.POS_RSA_KEY};
        res = sendData(command, encryptedSK);

        // res is null when encryptedSK is empty, because sendData then sends nothing. That case
        // ends in the exception below.
        if(res != null && res.data.length == 6 ) {
            byte[] modulus = getRsaComponent(Common.POS_RSA_KEY,  Common.RSA_COMPONENT_MODULUS, Util.getShort(res.data, 0));
            byte[] publicExponent = getRsaComponent(Common.POS_RSA_KEY,  Common.RSA_COMPONENT_PUBLIC_EXPONENT, Util.getShort(res.data, 2));
            byte[] privateExponent = getRsaComponent(Common.POS_RSA_KEY, Common.RSA_COMPONENT_PRIVATE_EXPONENT, Util.getShort(res.data, 4));
            return new RsaKey(modulus, publicExponent, privateExponent );
        } else {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }

    }

    /**
     * Генерация запроса сертификата
     * @return пара (MAC, CPLC)
     * @throws Exception
     */
    public Pair<byte[], byte[]> generateCertRequest(byte[] data) throws Exception {
        // The reply must be at least 12 bytes. For example, 20 bytes split into an 8-byte MAC and
        // a 12-byte CPLC.
        int macSize = 8;
        int minCplcLength= 4;
        SmartCardReader.CardResponse res;
        byte[] command = {
                Common.CLA_PLAIN, Common.INS_GENERATE_CERT_REQUEST, (byte)0x00
        };
        res = sendData(command, data);

        if (res != null && res.data.length >= macSize + minCplcLength) {
            int cplcSize = res.data.length - macSize;
            Pair<byte[], byte[]> result = new Pair<>(new byte[macSize], new byte[cplcSize]);
            // Split MAC and CPLC
            System.arraycopy(res.data, 0, result.getL(), 0, macSize);
            System.arraycopy(res.data, macSize, result.getR(), 0, cplcSize);
            return result;
        } else {
            throw new Exception("Invalid size of block with MAC and CPLC");
        }
    }
    /**
     * Генерация цифровой подписи данных
     * @return длина подписи
     * @throws Exception
     */
    public short GenerateRSASignatureCommand(byte[] data) throws Exception {
        SmartCardReader.CardResponse res;

        byte[] command = {
                Common.CLA_PLAIN, Common.INS_GENERATE_RSA_SIGN, Common.GENERATE_SIGNATURE
        };
        res = sendData(command, data);

        if (res != null && res.data.length == 2) {
            // Big-endian length, so 0x01 0x00 gives 256. Values above 0x7FFF turn negative when
            // cast to short.
            return (short) (((res.data[0] & 0xFF) << 8) | (res.data[1] & 0xFF));
        } else {
            throw new Exception("Invalid size of block with Signature and CPLC");
        }
    }
    /**
     * Генерация и получение подписи данных
     */
    public byte[] generateRSASignature(byte[] posSN) throws Exception {
        RubberByteArray certReqData = new RubberByteArray();
        certReqData.Add(posSN);

        LOG.info("CSR data: " + Util.byteArrayToHexString(certReqData.get()));
        LOG.info("Generating Signature REQUEST...");

        // Signing happens in two steps: the first command returns only the length, then the
        // signature is read in parts.
        short length = GenerateRSASignatureCommand(certReqData.get());
        return GetRSASignature(length);
    }
    /**
     * Получение подписи
     * @return подпись
     * @throws Exception
     */
    public byte[] GetRSASignature(short componentLength) throws Exception {
        return getSignatureComponent(componentLength);
    }


    /**
     * Send Data
     * @param baseApduHeader APDU header.
     * @param data Data block to send.
     * @throws Exception
     */
    private SmartCardReader.CardResponse sendData(byte [] baseApduHeader, byte[] data) throws Exception {
        // Sends data in chunks of up to 255 bytes and returns the response to the last one. For
        // example, 600 bytes go as 255 and 255 with NOT_LAST_BLOCK, then 90 with THE_LAST_BLOCK.
        // Empty data sends nothing and returns null. A failing chunk throws after the earlier
        // chunks have already been sent.
        int remainingLength;
        int lengthToWrite;
        int pos;
        // Full chunks reuse this buffer. Only a shorter final chunk gets a fresh array, so the
        // body passed to PrepareCommand is exactly lengthToWrite bytes, with no stale bytes left
        // over from the previous chunk.
        byte[] dataToSend = new byte[maxApduDataLength];
        SmartCardReader.CardResponse res = null;

        for(pos = 0; pos < data.length;  pos += maxApduDataLength) {

            RubberByteArray apduHeader = new RubberByteArray(baseApduHeader);

            remainingLength = data.length - pos;
            if(remainingLength > maxApduDataLength) {
                lengthToWrite = maxApduDataLength;
                apduHeader.Add(Common.NOT_LAST_BLOCK);
            } else   {
                lengthToWrite = remainingLength;
                apduHeader.Add(Common.THE_LAST_BLOCK);
                // A final chunk of exactly 255 bytes fits the existing buffer.
                if(lengthToWrite < maxApduDataLength) {
                    dataToSend = new byte[lengthToWrite];
                }
            }

            System.arraycopy(data, pos, dataToSend, 0, lengthToWrite);

            byte[] command = this.secureChannel.PrepareCommand(apduHeader.get(), dataToSend );
            res = reader.Apdu(command);
            SmartCardReader.checkCardResponse(res, "Failed to send data");
        }
        return res;
    }



    /**
     * Получение постоянного ключа
     * @return RsaKey
     * @throws Exception
     */
    public RsaKey GetRsaKey() throws Exception {
        byte [] apduHeader = {
                Common.CLA_PLAIN, Common.INS_GET_SIZE_RSA_KEY, Common.PERMANENT_RSA_KEY,(byte)0x00
        };
        byte[] command = this.secureChannel.PrepareCommand(apduHeader, new byte[0]);
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to get RSA key size");

        if(res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }

        byte[] modulus = getRsaComponent(Common.PERMANENT_RSA_KEY,
                Common.RSA_COMPONENT_MODULUS, Util.getShort(res.data, 0));
        byte[] publicExponent = getRsaComponent(Common.PERMANENT_RSA_KEY,
                Common.RSA_COMPONENT_PUBLIC_EXPONENT, Util.getShort(res.data, 2));

        return new RsaKey(modulus, publicExponent, null);
    }


    /**
     * Get RSA key component
     * @param keyType Kis RSA Key type
     * @param componentType Kis RSA Key component type
     * @param componentLength Kis RSA Key component length
     * @return byte array with RSA key component value
     * @throws Exception
     */
    private byte[] getRsaComponent(byte keyType, byte componentType, int componentLength) throws Exception {
        int pos;
        int remainingLength;
        short lengthToRead;
        // Первый байт Modulus содержит знак. Пишем 0 - число всегда положительное.
        int additionalLength = (componentType == Common.RSA_COMPONENT_MODULUS ||
                componentType == Common.RSA_COMPONENT_PUBLIC_EXPONENT) ?
                1 : 0;
        // For example, a 256-byte modulus is read at offsets 0 (255 bytes) and 255 (1 byte) into a
        // 257-byte array. data[0] stays 0 as the sign byte.
        byte [] data = new byte[componentLength + additionalLength];
        // When there is no extra byte (private exponent), the first chunk overwrites this
        // position.
        data[0] =  (byte) 0x00;
        for(pos = 0; pos < componentLength;  pos += maxApduDataLength) {
            remainingLength = componentLength - pos;
            lengthToRead =  remainingLength > maxApduDataLength ?
                    maxApduDataLength : (short) remainingLength;
            // The offset is passed as a short, so component lengths must stay below 32768.
            byte[] partOfData = getRsaComponent(keyType, componentType, (short)pos, lengthToRead );
            System.arraycopy(partOfData, 0, data, pos + additionalLength, lengthToRead);
        }
        return data;
    }

    /**
     * Get RSA key component
     * @param keyType Kis RSA Key type
     * @param componentType Kis RSA Key component type
     * @param offset offset for getting data portion.
     * @param length length of data portion
     * @return byte array with RSA key component value
     * @throws Exception
     */
    private byte[] getRsaComponent(byte keyType, byte componentType, short offset, short length) throws Exception {
        // P1 is the key type and P2 is the component type. The body is the offset followed by the
        // length.
        byte [] apduHeader = {
                Common.CLA_PLAIN, Common.INS_GET_RSA_KEY, keyType,componentType
        };

        RubberByteArray data = new RubberByteArray();
        data.Add(offset);
        data.Add(length);
        byte[] command = this.secureChannel.PrepareCommand(apduHeader, data.get());
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to retrieve RSA key component");

        // The card must return exactly the requested number of bytes, otherwise the part is
        // rejected.
        if(res.data.length != length) {
            throw new Exception("Invalid size of RSA key component received");
        }

        return res.data;
    }

    /**
     * Get signature
     * @param componentLength Kis RSA Signature length
     * @return byte array with signature value
     * @throws Exception
     */
    private byte[] getSignatureComponent(int componentLength) throws Exception {
        int pos;
        int remainingLength;
        short lengthToRead;
        // No sign byte is added here; the first chunk overwrites data[0].
        byte [] data = new byte[componentLength];
        data[0] =  (byte) 0x00;
        for(pos = 0; pos < componentLength;  pos += maxApduDataLength) {
            remainingLength = componentLength - pos;
            lengthToRead =  remainingLength > maxApduDataLength ?
                    maxApduDataLength : (short) remainingLength;
            byte[] partOfData = getSignatureComponent((short)pos, lengthToRead );
            System.arraycopy(partOfData, 0, data, pos, lengthToRead);
        }
        return data;
    }

    /**
     * Get signature portion
     * @param offset offset for getting data portion.
     * @param length length of data portion
     * @return byte array with signature portion
     * @throws Exception
     */
    private byte[] getSignatureComponent(short offset, short length) throws Exception {
        // P1 GET_SIGNATURE reads back the result of the earlier GENERATE_SIGNATURE; P2 is 0.
        byte [] apduHeader = {
                Common.CLA_PLAIN, Common.INS_GENERATE_RSA_SIGN, Common.GET_SIGNATURE,(byte)0x00
        };

        RubberByteArray data = new RubberByteArray();
        data.Add(offset);
        data.Add(length);
        byte[] command = this.secureChannel.PrepareCommand(apduHeader, data.get());
        SmartCardReader.CardResponse res = this.reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to retrieve Signature");

        // Each part must match the requested length, so a short reply fails instead of leaving
        // zeros in the signature.
        if(res.data.length != length) {
            throw new Exception("Invalid size of Signature received");
        }

        return res.data;
    }


}
