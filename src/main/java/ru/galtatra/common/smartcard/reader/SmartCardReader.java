package ru.galtatra.common.smartcard.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.Util;

/**
 * Wraps one javax.smartcardio terminal with at most one open card session at a time.
 */
public class SmartCardReader {
    private static final Logger LOG = LoggerFactory.getLogger(SmartCardReader.class);

    /* Протоколы передачи данных */
    public static enum EnScProtocol
    {
        NotDefined,
        T0,
        T1,
        TCL
    }


    //#region CardResponse
    /**
     * Данные получаемые из smart-карты после исполнения команды
     * Статусное слово и, если есть, ответные данные 
     */
    public class CardResponse									/* Ответ смарт-карты */
    {
        /**
         * Конструктор 
         *
         */
        public CardResponse(
                byte _sw1,	/** Статусное слово (старший байт) */
                byte _sw2,	/** Статусное слово (младший байт) */
                byte[] _data	/** Данные ответа */
        )
        {
            sw1 = _sw1;
            sw2 = _sw2;
            data = _data;
        }

        public byte sw1;				/** Статусное слово (старший байт) из ответа */
        public byte sw2;				/** Статусное слово (младший байт) из ответа */
        public byte[] data;			/** Данные ответа */
    }
    //#endregion

    /**
     * Устройство чтения smartcard
     */
    private CardTerminal cardTerminal = null;
    /**
     * Null while no session is open; PowerOn sets it and PowerOff clears it even when disconnect
     * fails.
     */
    private CardChannel  cardChannel  = null;

    static {
        // Runs once when the class loads, so the property is in place before this class first
        // connects. The 61xx status then reaches Pdu, which collects the data itself.
        try {
            // set system property to prevent extra GET RESPONSE in T=0
            System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        }
        catch (Exception ex) {
            LOG.error("Set smartcard system property failed", ex);
        }
    }

    /**
     * Возвращает список всех подключенных к ПК считывателей 
     *
     * @return список считывателей
     */
    public static String[] GetReadersList() throws SmartCardReaderException {
        try
        {
            // Names keep the order of terminals().list(), which callers index into; no readers
            // gives an empty array.
            List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
            int l = list.size();

            String[] res = new String[l];
            for(int i = 0; i < l; i++)
                res[i] = list.get(i).getName();

            return res;
        }
        catch (Exception ex)
        {
            // Only the message is kept; the original exception type and cause are dropped.
            throw (new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Класс устройств чтения и обмена данными с smart-картами 
     * 
     *
     * @param readerName имя считывателя в ОС (один из списка, полученного методом GetReadersList) 
     * @throws SmartCardReaderException
     */
    public SmartCardReader(String readerName) throws SmartCardReaderException
    {
        try
        {
            cardTerminal = TerminalFactory.getDefault().terminals().getTerminal(readerName);
            // getTerminal returns null for an unknown name. The constructor does not connect;
            // PowerOn does.
            if(cardTerminal == null)	/* считыватель с таким именем не найден */
                throw(new Exception("Invalid terminal name"));
        }
        catch (Exception ex)
        {
            throw(new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Возвращает true, если в считыватель вставлена смарт-карта. В некоторых случаях метод генерит исключение
     */
    public boolean IsCardInserted() throws SmartCardReaderException
    {
        try
        {
            return cardTerminal.isCardPresent();
        }
        catch (Exception ex)
        {
            throw(new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Подключается к вставленной в считыватель смарт-карте
     * (с любым доступным протоколом); если сессия уже открыта,
     * она предварительно закрывается
     *
     * @return Возвращает ATR (Answer To Reset) карты
     */
    public byte[] PowerOn() throws SmartCardReaderException {
        try {
            /* если сессия со смарт-картой уже открыта - закрываем */
            if (cardChannel != null)
                PowerOff();

            // "*" accepts whichever protocol the card and reader agree on.
            Card card = cardTerminal.connect("*");
            cardChannel = card.getBasicChannel();

            return card.getATR().getBytes();
        } catch (Exception ex) {
            throw (new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Вызывает {@link SmartCardReader#PowerOff(boolean)}
     *
     * @throws SmartCardReaderException
     */
    public void PowerOff() throws SmartCardReaderException
    {
        PowerOff(false);
    }

    /**
     * Закрывает текущую сессию с картой
     *
     * @param reset true: при отключении карта сбрасывается
     */
    public void PowerOff(boolean reset) throws SmartCardReaderException {
        try {
            // With no open session this throws and comes back as SmartCardReaderException.
            cardChannel.getCard().disconnect(reset);
            cardChannel = null;
        }
        catch (Exception ex)
        {
            cardChannel = null;
            throw (new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Исполняет APDU-команду (ответы 61xx и 6Cxx обрабатываются автоматически) 
     *                                                                      
     * @param command полное тело APDU-команды  ({@code [CLA][INS][P1][P2][Lc][DATA][Le]}, 
     *                здесь {@code Lc} и {@code [DATA]} - опциональные поля)
     *                  
     * @return статус и накопленные данные ответа смарт-карты                           
     */
    public CardResponse Apdu(byte[] command) throws SmartCardReaderException {
        // Data from every step is appended in order; the status is taken from the last step only.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CardResponse resp = Pdu(command, os);
        // Replaces the last step's data with everything accumulated.
        resp.data = os.toByteArray();
        return resp;
    }

    public CardResponse Apdu(String command_as_string) throws SmartCardReaderException {
        return Apdu(Util.hexStringToByteArray(command_as_string));
    }

    /**
     * Исполняет собираемую для выполнения как есть TPDU-команду
     * (такую, что после передачи в считыватель может сразу быть передана в карту)
     *
     * @param command тело APDU-команды 
     *                ({@code [CLA][INS][P1][P2][Lc][DATA][Le]}, 
     *                здесь {@code Lc} и {@code [DATA]} - опциональные поля)
     * @return статус и данные ответа смарт-карты
     */
    public CardResponse Tpdu(byte[] command) throws SmartCardReaderException {
        try {
            // No 61xx/6Cxx handling here; a malformed command makes CommandAPDU throw, and that is
            // wrapped as well.
            ResponseAPDU rapdu = cardChannel.transmit(new CommandAPDU(command));
            // getSW1/getSW2 return 0..255; the cast makes 0x90 the signed byte -112.
            return new CardResponse((byte)rapdu.getSW1(), (byte)rapdu.getSW2(), rapdu.getData());
        } catch (Exception ex) {
            throw (new SmartCardReaderException(ex.getMessage()));
        }
    }

    /**
     * Возвращает протокол передачи данных, используемый в текущей сессии со смарт-картой
     *
     * @return T0, T1 или TCL; NotDefined, если протокол не распознан или сессия не открыта
     */
    public EnScProtocol GetCurrentProtocol(){
        try
        {
            String protocol = cardChannel.getCard().getProtocol();

            // Protocol strings as reported by javax.smartcardio.
            if (protocol.equalsIgnoreCase("T=0")) {
                return EnScProtocol.T0;
            } else if (protocol.equalsIgnoreCase("T=1")) {
                return EnScProtocol.T1;
            } else if (protocol.equalsIgnoreCase("T=CL")) {
                return EnScProtocol.TCL;
            } else {
                return EnScProtocol.NotDefined;
            }
        }
        catch(Exception e)
        {
            // Also reached when no session is open, because cardChannel is null.
            return EnScProtocol.NotDefined;
        }
    }

    /**
     * Проверяет статусное слово ответа и генерит исключение, если оно отлично от 9000
     *
     * @param res            Ответ смарт-карты
     * @param errorMessage Текст сообщения об ошибке, к которому добавляется статусное слово
     */
    public static void checkCardResponse(CardResponse res, String errorMessage) throws SmartCardReaderException {
        // Compared as signed bytes, so 0x90 must be cast; a plain 0x90 int literal would never
        // match.
        if (!(res.sw1 == (byte) 0x90 && res.sw2 == (byte) 0x00)) {
            // Appends the two status bytes in hex to the caller's text.
            String errMessage = errorMessage + " (SW = " + Util.byteArrayToHexString(new byte[]{res.sw1, res.sw2}) + ")";
            throw (new SmartCardReaderException(errMessage));
        }
    }

    /**
     * Рекурсивно исполняет команду: при ответе 6Cxx повторяет ее с исправленным Le,
     * при ответе 61xx запрашивает остаток данных командой GET RESPONSE.
     *
     * @param cmd данные команды
     * @param os  аккумулирует ответные данные
     * @return данные статуса и данные ответа последней повторной команды
     */
    private CardResponse Pdu(byte[] cmd, ByteArrayOutputStream os) throws SmartCardReaderException
    {
        CardResponse resp = Tpdu(cmd);
        try
        {
            // Even a 6Cxx reply's data, normally empty, is appended.
            os.write(resp.data);
        }
        catch (IOException ex)
        {
            throw (new SmartCardReaderException(ex.getMessage()));
        }

        // 0x6C and 0x61 are below 0x80, so they compare equal as bytes without a cast.
        if(resp.sw1 == 0x6C)
        {
            // The clone leaves the caller's array unchanged. Byte 4 is the Le of [CLA INS P1 P2
            // Le]; for example, 6C 20 resends the command with Le = 0x20.
            byte[] tmp = cmd.clone();
            tmp[4] = resp.sw2;

            return Pdu(tmp, os);
        }
        if(resp.sw1 == 0x61)
            return Pdu(new byte[]{ 0x00, (byte)0xC0, 0x00, 0x00, resp.sw2 }, os);

        // data here holds only this last step; Apdu replaces it.
        return resp;
    }
}
