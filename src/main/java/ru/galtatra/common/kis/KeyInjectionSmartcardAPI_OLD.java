package ru.galtatra.common.kis;

import java.util.Arrays;

import ru.galtatra.common.Pair;
import ru.galtatra.common.RubberByteArray;
import ru.galtatra.common.Util;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;
import ru.galtatra.common.smartcard.reader.SmartCardReaderLogged;
import ru.galtatra.common.tlv.TLV;
import ru.galtatra.common.tlv.Tag;

/**
 * КИС через смарт-карту.
 * Получение сертификата из POS-терминала и загрузка сертификата и ключа.
 */
@Deprecated
public class KeyInjectionSmartcardAPI_OLD {

    // Ридер
    private SmartCardReader _reader = null;

    // AID для начала работы с апплетом
    private static final String aid = "F643494E5041534B4559494E4A454354";

    // Максимальный размер данных для APDU
    private static final short maxApduDataLength = 255;

    /**
     * This is an inner (non-static) class, so it is created through an instance of the outer
     * class. privateExponent is null for session keys.
     */
    public class RsaKey
    {
        public  byte[] modulus         = null; ///< Байты модуля закрытого/открытого ключа
        public  byte[] publicExponent  = null; ///< Байты открытой экспоненты
        public  byte[] privateExponent = null; ///< Байты закрытой экспоненты

        public RsaKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent)
        {
            this.modulus         = modulus;
            this.publicExponent  = publicExponent;
            this.privateExponent = privateExponent;
        }
    }

    /**
     * Возвращает список доступных ридеров
     * @return строковый массив наименований доступных ридеров
     * @throws SmartCardReaderException Исключение ридера
     */
    public static String[] GetReaderNames() throws SmartCardReaderException {
        return SmartCardReader.GetReadersList();
    }

    public class CardInfo {
        /// Данные из CPLC - последние четыре байта
        public byte[] cplc;
        /// Данные из Card Data - версия Global Platform
        public byte[] gp_version;
        /// Данные из Card Data - Secure Channel Protocol версия
        public byte   scp_version;
        /// Данные из Card Data - Secure Channel Protocol опции
        public byte   scp_option;
    }

    /**
     * Запуск КИС, определение наличия карты и выбор аплета
     *  @param readerName Полное имя считывателя смарт-карт
     *  @return информация о карте (полученные при запуске данные), если карта в считывателе найдена
     *  @throws Exception с текстовым описанием ошибки
     */
     public CardInfo Start(String readerName) throws Exception {
        try {
            _reader = new SmartCardReaderLogged(readerName);

            // Вывод в лог данных из полученой Answer To Reset
            log("ATR: ", _reader.PowerOn()); // Включаем питание, возвращаем ATR

            // Получить дополнительную информацию с карты
            CardInfo cardInfo = new CardInfo();

            // CPLC
            cardInfo.cplc = GetCplc();
            log("CPLC: ", cardInfo.cplc);

            // Card Data (0x66)
            byte[] data = GetCardData((byte) 0x66);
            log("Card Data (0x66): ", data);

            TLV tlv = new TLV(data);
            TLV tlv_73 = tlv.findTag(new Tag(new byte[]{0x73}), null);
            byte[] oid;
            // The path 73 → 06 must equal GpOID + "01" exactly. A missing path yields null, which
            // never equals the expected OID and is rejected too.
            byte[] oid_gp = getTlvData(tlv, new byte[]{0x73, 0x06});

            String GpOID = "2A864886FC6B";
            String zeroOid = GpOID + "01";
            String firstOid = GpOID + "02";
            String secondOid = GpOID + "04";

            // Поддерживаются только карты с OID Global Platform (окончание 01)
            if (!Arrays.equals(oid_gp, Util.hexStringToByteArray(zeroOid))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }

            oid = getTlvData(tlv_73, new byte[]{0x60, 0x06});
            // The OID under 73 → 60 must start with GpOID + "02". The prefix length in bytes is
            // half its hex length, so 14 hex characters give 7 bytes. The bytes after the prefix
            // are kept as gp_version.
            if (oid == null || !Arrays.equals(Arrays.copyOf(oid, firstOid.length() / 2), Util.hexStringToByteArray(firstOid))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }
            cardInfo.gp_version = Arrays.copyOfRange(oid, firstOid.length() / 2, oid.length);

            oid = getTlvData(tlv_73, new byte[]{0x64, 0x06});
            // The same prefix check applies to 73 → 64 with GpOID + "04". At least two bytes must
            // remain after the prefix: the SCP version, then the SCP option.
            if (oid == null || !Arrays.equals(Arrays.copyOf(oid, secondOid.length() / 2), Util.hexStringToByteArray(secondOid))) {
                throw new Exception("Non Glogal Platform card is not supported!");
            }
            oid = Arrays.copyOfRange(oid, secondOid.length() / 2, oid.length);
            if (oid.length < 2) {
                throw new Exception("Invalid SCP info");
            }
            cardInfo.scp_version = oid[0];
            cardInfo.scp_option = oid[1];

            // The applet is selected only after CPLC and Card Data are read and every check above
            // has passed. If any check fails, no SELECT is sent.
            SelectApplet();

            return cardInfo;
        } catch (SmartCardReaderException e) {
            // Both branches log the message and rethrow the same exception unchanged.
            logError(e); throw e;
        } catch (Exception e) {
            logError(e); throw e;
        }
    }

    /**
     * Walks down one nesting level per entry of tag_arr, each tag being a single byte, and returns
     * null if any level is missing. Example: {0x73, 0x06} finds 73 in top, then 06 inside it.
     */
    private byte[] getTlvData(TLV top, byte[] tag_arr)
    {
        TLV root = top;
        int i = 0;
        while (root != null && i < tag_arr.length) {
            root = root.findTag(new Tag(new byte[]{tag_arr[i++]}), null);
        }
        if (root == null || i != tag_arr.length) {
            return null;
        } else {
            return root.valueAsByteArray();
        }
    }

    /**
     * Запуск КИС, определение наличия карты и выбор аплета
     * @param readerNumber Номер считывателя смарт-карт
     * @return информация, если карта в считывателе найдена
     * @throws Exception с текстовым описанием ошибки
     */
    public CardInfo Start(int readerNumber) throws Exception {
        try {
            String[] readerNames = SmartCardReader.GetReadersList();
            // Reader numbers index the order returned by GetReadersList. A number past the end is
            // rejected before any reader is opened.
            if (readerNames.length <= readerNumber) {
                throw new Exception("Invalid reader number");
            }

            return Start(readerNames[readerNumber]);

        } catch (SmartCardReaderException e) {
            logError(e); throw e;
        }
    }

    /**
     * Останавливает КИС, завершает работу с ридером
     */
    public void Stop() {
        try {
            _reader.PowerOff(); // Выключаем питание
        } catch (SmartCardReaderException e) {
            // A PowerOff failure is only logged and _reader is cleared anyway, so Start must be
            // called again before any other command.
            logError(e);
        }

        _reader = null;
    }

    /**
     * Выполняет инициализацию обновления ключей с помощью команды INITIALIZE UPDATE
     * @param hostChallenge массив host challenge
     * @return ответ смарт-карты
     * @throws Exception с текстовым описанием ошибки
     */
    public byte[] InitializeUpdate(byte[] hostChallenge) throws Exception {
        // Lc is hostChallenge.length cast to a byte, so the challenge must not exceed 255 bytes.
        RubberByteArray command = new RubberByteArray(new byte[] {
                Common.CLA_PLAIN, Common.INS_INITIALIZE_UPDATE, (byte)0x00, (byte)0x00
        });
        // Size of host challenge
        command.Add((byte)hostChallenge.length);
        // Host challenge
        command.Add(hostChallenge);

        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to INITIALIZE UPDATE");

        return res.data;
    }

    /**
     * Выполняет команду EXTERNAL AUTHENTICATE
     * @param command массив необходимых данных
     * @throws Exception с текстовым описанием ошибки
     */
    public void ExternalAuthenticate(byte[] command) throws Exception {
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to EXTERNAL AUTHENTICATE");
    }

    /**
     * Узнает текущее состояние апплета
     * @return код текущего состояния апплета
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public byte GetStatus() throws Exception {
        byte[] command = new byte[] { Common.CLA_PLAIN, Common.INS_GET_STATUS, (byte)0x0, (byte)0x0, (byte)0x0 };

        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to get applet status");

        // Only the first byte of the reply is returned as the status code.
        return res.data[0];
    }

    /**
     * Задает текущее состояние апплета
     * @param newStatus новый код состояния апплета
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public void SetStatus(byte newStatus) throws Exception {
        // The new status goes into P2, and the command carries no data.
        byte[] command = new byte[] { Common.CLA_PLAIN, Common.INS_SET_STATUS, (byte) 0x40, newStatus, (byte) 0x0 };

        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to set applet status");
    }

    /**
     * Выполняет верификацию PIN-кода
     * @param pinGroup код группы PIN-кодов
     * @param pinValue значение PIN-кода (набор символов)
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public void VerifyPin(byte pinGroup, byte[] pinValue) throws Exception {
        // The same single-byte Lc rule applies: pinValue must not exceed 255 bytes.
        RubberByteArray command = new RubberByteArray(new byte[] {
                Common.CLA_PLAIN, Common.INS_VERIFY, (byte)0x00, pinGroup, (byte)pinValue.length
        });
        command.Add(pinValue);

        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to verify PIN");
    }

    /**
     * Задает значение PIN-кода
     * @param pinGroup код группы PIN-кодов
     * @param pinValue значение нового PIN-кода (набор символов)
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    @Deprecated
    public void SetPin(byte pinGroup, byte[] pinValue) throws Exception {
        RubberByteArray command = new RubberByteArray(new byte[] {
                Common.CLA_PLAIN, Common.INS_PUT_DATA, (byte)0x01, pinGroup, (byte)pinValue.length
        });
        command.Add(pinValue);

        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set PIN");
    }

    @Deprecated
    public void SetMacKey(byte[] keyValue) throws Exception {
        // This uses the same INS and P1 as SetPin, with P2 fixed at 0x10.
        RubberByteArray command = new RubberByteArray(new byte[] {
                Common.CLA_PLAIN, Common.INS_PUT_DATA, (byte)0x01, Common.MAC_KEY, (byte)keyValue.length
        });
        command.Add(keyValue);

        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to set MAC key");
    }

    /**
     * Посылает APDU-команду STORE DATA
     * @param apdu готовая APDU-команда
     * @return ответ смарт-карты
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public byte[] StoreData(byte[] apdu) throws Exception {
        SmartCardReader.CardResponse res = _reader.Apdu(apdu);
        SmartCardReader.checkCardResponse(res,"Failed to execute STORE DATA command");

        return res.data;
    }

    /**
     * Генерирует сессионный ключ
     * @return Сгенерированный ключ
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public RsaKey GenerateSessionRsaKey() throws Exception {
        byte[] command = new byte[] {
                Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, Common.SESSION_RSA_KEY, (byte)0x00, (byte)0x00
        };

        // Generate new key
        SmartCardReader.CardResponse res = _reader.Apdu(command);
        SmartCardReader.checkCardResponse(res, "Failed to generate Session RSA key");

        // The reply is three two-byte lengths at offsets 0, 2 and 4, used for the modulus, public
        // exponent and private exponent. The session key reads only the first two, so
        // privateExponent stays null.
        if (res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }
        // Get key components
        byte[] modulus = GetRsaComponent(Common.SESSION_RSA_KEY, Common.RSA_COMPONENT_MODULUS, Util.getShort(res.data, 0));
        byte[] publicExponent = GetRsaComponent(Common.SESSION_RSA_KEY, Common.RSA_COMPONENT_PUBLIC_EXPONENT, Util.getShort(res.data, 2));
        return new RsaKey(modulus, publicExponent, null);
    }

    /**
     * Генерирует ключ POS-терминала
     * @param encryptedSK зашифрованный сессионный ключ
     * @return Сгенерированный ключ
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public RsaKey GeneratePosRsaKey(byte[] encryptedSK) throws Exception {
        byte[] command = new byte[] {
                Common.CLA_PLAIN, Common.INS_GENERATE_RSA_KEY, Common.POS_RSA_KEY
        };

        // Generate new key
        SmartCardReader.CardResponse res = SendData(command, encryptedSK);

        // This is the same six-byte layout of lengths, and here the private exponent length at
        // offset 4 is used too. A null res means encryptedSK was empty.
        if (res == null || res.data.length != 6) {
            throw new Exception("Invalid size of block with Session RSA key components lengths");
        }
        // Get key components
        byte[] modulus = GetRsaComponent(Common.POS_RSA_KEY, Common.RSA_COMPONENT_MODULUS, Util.getShort(res.data,0));
        byte[] publicExponent = GetRsaComponent(Common.POS_RSA_KEY, Common.RSA_COMPONENT_PUBLIC_EXPONENT, Util.getShort(res.data,2));
        byte[] privateExponent = GetRsaComponent(Common.POS_RSA_KEY, Common.RSA_COMPONENT_PRIVATE_EXPONENT, Util.getShort(res.data,4));

        return new RsaKey(modulus, publicExponent, privateExponent);
    }

    /**
     * Генерирует сертификационный запрос
     * @param data данные для сертификационного запроса
     * @return сертификационный запрос и данные ЦПВС (CPLC)
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    public Pair<byte[], byte[]> GenerateCertRequest(byte[] data) throws Exception {
        byte[] command = new byte[]
        {
                Common.CLA_PLAIN, Common.INS_GENERATE_CERT_REQUEST, (byte)0x00
        };

        // Send certificate request data
        SmartCardReader.CardResponse res = SendData(command, data);

        int MacSize = 8;
        int MinCplcLength = 4;

        // Ответ содержит MAC и не менее четырёх байт CPLC
        if (res == null || res.data.length < MacSize + MinCplcLength) {
            throw new Exception("Invalid size of block with MAC and CPLC");
        }

        // Left gets the first 8 bytes (the MAC) and right gets everything after them (CPLC data,
        // at least 4 bytes). Example: a 12-byte reply splits into 8 and 4.
        Pair<byte[], byte[]> result = new Pair<byte[], byte[]>(new byte[MacSize], new byte[res.data.length - MacSize]);

        System.arraycopy(res.data, 0, result.getL(), 0, MacSize);
        System.arraycopy(res.data, MacSize, result.getR(), 0, res.data.length - MacSize);

        return result;
    }

    /**
     * Отправляет на смарт-карту данные. Если данных больше,
     * чем может быть передано, делит их на фрагменты
     * @param baseApdu заголовок APDU-команды
     * @param data данные для передачи на смарт-карту
     * @return ответ смарт-карты, полученный при отправке ею последней порции данных + SW1-SW2
     * @throws Exception Исключение, если проблема с обращением к апплету
     */
    private SmartCardReader.CardResponse SendData(byte[] baseApdu, byte[] data) throws Exception {

        int pos = 0;

        // Фрагменты данных
        byte[] dataToSend = new byte[maxApduDataLength];

        // Все команды должны быть одинаковыми,
        // но результат последней нужно вернуть наружу,
        // так что заранее он должен быть определен
        SmartCardReader.CardResponse res = null;

        // Пока есть данные на отправку
        while (pos < data.length) {
            // baseApdu holds only CLA, INS and P1. Each pass appends P2, Lc and the chunk. P2 is
            // 0x00 when more chunks follow and 0x01 on the last one. Example: 600 bytes go as 255
            // (P2 0x00), 255 (P2 0x00), then 90 (P2 0x01).
            RubberByteArray command = new RubberByteArray(baseApdu);

            // Актуальный размер блока
            int actualChunkSize = data.length - pos;

            // Определеяем фрагмент блока, который следует отправить на смарт-карту
            // В зависимости от его размера добаляем тип (одна из нескольких частей или последняя часть)
            if (actualChunkSize > maxApduDataLength) {
                actualChunkSize = maxApduDataLength;

                // Part of data
                command.Add(Common.NOT_LAST_BLOCK);
            } else {
                // Last chunk
                command.Add(Common.THE_LAST_BLOCK);

                // Exact array for transfer. Rebound for last iteration
                if (actualChunkSize < maxApduDataLength)
                    dataToSend = new byte[actualChunkSize];
            }

            // Размер фрагмента блока
            command.Add((byte)actualChunkSize);

            // Получение очередного фрагмента
            System.arraycopy(data, pos, dataToSend, 0, actualChunkSize);
            // The whole dataToSend array is appended, which is why the last chunk gets an array of
            // its exact size. A last chunk of exactly 255 bytes reuses the full buffer.
            command.Add(dataToSend);

            // send it to card
            res = _reader.Apdu(command.get());
            SmartCardReader.checkCardResponse(res, "Failed to send data");

            // Добавляем к текущей позиции размер фрагмента
            pos += actualChunkSize;
        }

        // Empty data sends nothing and returns null, so callers test res for null before reading
        // it. Otherwise this is the response to the last chunk only. A failing status on any chunk
        // throws and stops the transfer.
        return res;
    }

    // Проверяет, есть ли в ридере смарт-карта
    private boolean IsCardInserted() throws SmartCardReaderException
    {
        return _reader.IsCardInserted();
    }

    // Выбирает аплет
    private void SelectApplet() throws Exception
    {
        // SELECT is sent only when a card is present. Its Lc of 0x10 (16 bytes) matches the 32 hex
        // characters of aid.
        if (IsCardInserted()) {
            // SELECT applet by AID
            SmartCardReader.CardResponse res = _reader.Apdu(Util.hexStringToByteArray("00A4040010" + aid));
            SmartCardReader.checkCardResponse(res, "Failed to select application");
        } else
            throw new Exception("Card is not inserted");
    }

    // Запрашивает значение требуемого компонента ключа смарт-карты
    private byte[] GetRsaComponent(byte keyType, byte componentType, int componentLength) throws Exception {

        // The modulus (0x00) and public exponent (0x01) get one extra leading byte that stays
        // 0x00. The private exponent (0x02) is copied from position 0, overwriting the zero set
        // below.
        int additionalLength = 0;
        if (componentType == Common.RSA_COMPONENT_MODULUS || componentType == Common.RSA_COMPONENT_PUBLIC_EXPONENT) // modulus and exponent components
        {
            // Attach space for magic 0
            additionalLength = 1;
        }

        short pos;

        // As result - сюда запишем полученную часть ключа
        byte[] data = new byte[additionalLength + componentLength];
        int destPos;

        // Modulus has prefix with 0x00
        data[0] = (byte)0x0;
        destPos = additionalLength;

        // Components are fetched in chunks of at most 255 bytes. Example: a 256-byte modulus gives
        // a 257-byte array, read at offset 0 with length 255 into position 1, then at offset 255
        // with length 1 into position 256.
        for (pos = 0; pos < componentLength; pos += maxApduDataLength) {
            // Размер полученной части ключа
            short actualLength = (short)(componentLength - pos);
            // Ограничение размера блока
            if (actualLength > maxApduDataLength) {
                actualLength = maxApduDataLength;
            }

            byte[] partOfData = GetRsaComponent(keyType, componentType, pos, actualLength);

            // Скопируем фрагмент part в result, начиная с destPos
            System.arraycopy(partOfData, 0, data, destPos, actualLength);

            destPos += actualLength;
        }

        return data;
    }

    // Запрашивает значение требуемого компонента ключа смарт-карты
    private byte[] GetRsaComponent(byte keyType, byte componentType, short offset, short length) throws Exception {
        // The Lc of 4 covers the offset and length appended next, two bytes each.
        RubberByteArray command = new RubberByteArray(new byte[] {
                Common.CLA_PLAIN, Common.INS_GET_RSA_KEY, keyType, componentType, (byte)0x04
        });
        command.Add(offset);
        command.Add(length);

        SmartCardReader.CardResponse res = _reader.Apdu(command.get());
        SmartCardReader.checkCardResponse(res, "Failed to retrieve RSA key component");

        // The card must return exactly the requested number of bytes. Any other size aborts
        // reading the whole component.
        if (res.data.length != length) {
            throw new Exception("Invalid size of RSA key component received");
        }

        return res.data;
    }

    //Получить четыре последних байта из CPLC
    private byte[] GetCplc() throws Exception {
        SmartCardReader.CardResponse res = _reader.Apdu("80CA9F7F00");
        SmartCardReader.checkCardResponse(res, "Unable to read CPLC.");

        if (res.data.length < 19) {
            String message = String.format("CPLC is too short: %d. Should be >= 19 bytes", res.data.length);
            log(message);
            throw new Exception(message);
        }

        // This takes the four bytes at indices 15 to 18, which the length check above guarantees
        // exist.
        return Arrays.copyOfRange(res.data, 15, 19);
    }

    // Получить данные из Card Data
    private byte[] GetCardData(byte tag) throws Exception
    {
        // The tag becomes P2 as two hex digits, e.g. 0x66 gives "80CA006600".
        SmartCardReader.CardResponse res = _reader.Apdu(String.format("80CA00%02X00", tag));
        SmartCardReader.checkCardResponse(res, String.format("Unable to read Card Data of tag '%02X'",tag));

        return  res.data;
    }

    private void logError(Exception e)
    {
        log(e.getMessage());
    }

    private void log(String message)
    {
        System.out.println(message);
    }

    private void log(String prefix, byte[] message)
    {
        log(prefix + ru.galtatra.common.Util.byteArrayToHexString(message));
    }
}
