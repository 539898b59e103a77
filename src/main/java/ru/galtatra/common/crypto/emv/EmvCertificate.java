package ru.galtatra.common.crypto.emv;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.galtatra.common.Util;

/**
 * Certificate over a 256-byte key modulus. Every field must have its exact byte size, or the
 * fixed-size ByteBuffers below throw BufferOverflowException or are left with trailing zero bytes.
 */
public class EmvCertificate
{

    public static int TYPE_LENGTH            = 0x01;
    public static int ISSUER_LENGTH          = 0x01;
    public static int EXP_DATE_LENGTH        = 0x02;
    public static int SN_LENGTH              = 0x03;
    public static int SUBJECT_LENGTH         = 0x10;
    public static int PUBLIC_KEY_MODULUS_LENGTH       = 0x100;
    /**
     * 201 + 55 = 256: the modulus is split into a leftmost part inside the certificate data and a
     * remainder appended after it.
     */
    public static int LEFTMOS_LENGTH         = 0xC9;
    public static int REMINDER_LENGTH        = 0x37;
    public static int PADDING_LENGTH         = 0x0B;
    /**
     * 256 - 11 = 245 bytes: header through leftmost modulus, without the padding.
     */
    public static int CERT_DATA_LENGTH       = PUBLIC_KEY_MODULUS_LENGTH - PADDING_LENGTH;
    /**
     * 1 + 1 + 2 + 3 + 16 + 256 = 279 bytes.
     */
    public static int HASHING_LENGTH         = TYPE_LENGTH + ISSUER_LENGTH + EXP_DATE_LENGTH + SN_LENGTH + SUBJECT_LENGTH + PUBLIC_KEY_MODULUS_LENGTH;


    public enum Type
    {
        ROOT(1, "01"),
        CAD(3, "03");

        private int code;
        private String hex;

        Type(int code, String hex)
        {
            this.code = code;
            this.hex = hex;
        }

        public int getCode()
        {
            return code;
        }

        public String getHex()
        {
            return hex;
        }

        /**
         * Returns null for an unknown code; writing the fields then throws NullPointerException.
         */
        public static Type valueByCode(int code)
        {
            for(Type t: Type.values())
            {
                if (t.getCode() == code)
                {
                    return t;
                }
            }
            return null;
        }
    }



    private byte header = 0x6A;
    /**
     * The four "MMyy" digits are later packed two per byte into the 2-byte expiry.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy");

    private EmvCertificate.Type type;
    private String issuerId; // Код эмитента
    private String expiryDate; // 2 байта, 1-2 - месяц, 3-4 - 2 цифры года
    private String serialNumber;
    private String deviceSN; // Серийный номер устройства
    private String deviceModel; // Модель устройства
    private byte[] publicKeyModulus; // Публичный ключ
    private byte[] leftmostPublicKeyModulus; // Левые символы ключа
    private byte[] publicKeyModulusReminder; // Оставшиеся (правые) символы ключа
    private byte[] hash; // SHA-1 от данных сертификата (включая полный модуль открытого ключа)
    private byte[] encryptedData; // Зашифрованный результат

    /**
     * @param expiryDate - время в миллисекундах, сохраняется в формате MMyy
     * @param serialNumber - Серийный номер сертификата
     */
    public static EmvCertificate getInstance(int type, int issuerId, long expiryDate, int serialNumber, EmvCsr csr)
    {
        EmvCertificate instance = new EmvCertificate();
        instance.setType(Type.valueByCode(type));
        // "%02X" yields one byte only for issuerId up to 0xFF; larger values add bytes and
        // overflow the buffers.
        instance.setIssuerId(String.format("%02X", issuerId));
        instance.setExpiryDate(dateFormat.format(new Date(expiryDate)));
        instance.setDeviceSN(csr.getDeviceSN());
        instance.setDeviceModel(csr.getDeviceModel());
        // "%06X" yields three bytes only for serial numbers up to 0xFFFFFF.
        instance.setSerialNumber(String.format("%06X", serialNumber));
        instance.setPublicKeyModulus(csr.getPublicKeyModulus());
        // The CSR modulus must hold at least 201 + 55 = 256 bytes, or these copies throw
        // IndexOutOfBoundsException.
        byte[] left = new byte[LEFTMOS_LENGTH];
        System.arraycopy(instance.getPublicKeyModulus(), 0, left, 0, LEFTMOS_LENGTH);
        instance.setLeftmostPublicey(left);

        byte[] reminder = new byte[EmvCertificate.REMINDER_LENGTH];
        System.arraycopy(instance.getPublicKeyModulus(), LEFTMOS_LENGTH, reminder, 0, EmvCertificate.REMINDER_LENGTH);
        instance.setPublicKeyModulusReminder(reminder);

        return instance;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public String getIssuerId()
    {
        return issuerId;
    }

    public void setIssuerId(String issuerId)
    {
        this.issuerId = issuerId;
    }

    public String getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getDeviceSN()
    {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN)
    {
        this.deviceSN = deviceSN;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public byte[] getLeftmostPublicKeyModulus()
    {
        return leftmostPublicKeyModulus;
    }

    public void setLeftmostPublicey(byte[] leftmostPublicey)
    {
        this.leftmostPublicKeyModulus = leftmostPublicey;
    }

    public byte[] getPublicKeyModulusReminder()
    {
        return publicKeyModulusReminder;
    }

    public void setPublicKeyModulusReminder(byte[] PublicKeyReminder)
    {
        this.publicKeyModulusReminder = PublicKeyReminder;
    }

    public byte[] getHash()
    {
        return hash;
    }

    public void setHash(byte[] hash)
    {
        this.hash = hash;
    }

    public byte[] getPublicKeyModulus()
    {
        return publicKeyModulus;
    }

    public void setPublicKeyModulus(byte[] publicKeyModulus)
    {
        this.publicKeyModulus = publicKeyModulus;
    }

    public byte[] getEncryptedData()
    {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData)
    {
        this.encryptedData = encryptedData;
    }

    /**
     * Формирование данных для хеширования (SHA) сертификата по правилу:
     *   | | | | | | | | |
     *   [1 байт] - Type
     *   [1 байт] - Issuer identifier
     *   [2 байта] - Validity period: month, year
     *   [3 байта] - Certificate serial number
     *   [16 байт] - Subject: device SN + device model
     *   [256 байт] - Public key modulus
     */
    public byte[] getDataForHashing()
    {
        // The hash input covers the full modulus, not just the leftmost part.
        ByteBuffer buffer = ByteBuffer.allocate(HASHING_LENGTH);

        fillBufferByCertFields(buffer);
        buffer.put(publicKeyModulus);

        return buffer.array();
    }

    /**
     * Генерация данных для сертификата по правилу:
     *   | | | | | | | | |
     *   [11 байт] - Padding
     *   [1 байт] - Header
     *   [1 байт] - Type
     *   [1 байт] - Issuer identifier
     *   [2 байта] - Validity period: month, year
     *   [3 байта] - Certificate serial number
     *   [16 байт] - Subject: device SN + device model
     *   [20 байт] - SHA-1
     *   [201 байт] - Leftmost public key modulus
     */
    public byte[] getCertData()
    {
        ByteBuffer buffer = ByteBuffer.allocate(PUBLIC_KEY_MODULUS_LENGTH);
        // 22 hex digits = 11 bytes = PADDING_LENGTH; the layout totals 11 + 1 + 23 + 20 + 201 =
        // 256.
        buffer.put(Util.hexStringToByteArray("0001FFFFFFFFFFFFFFFF00")); // Padding
        buffer.put(header);

        fillBufferByCertFields(buffer);

        // The hash must be set before this call; a null hash throws NullPointerException.
        buffer.put(hash);
        buffer.put(leftmostPublicKeyModulus);

        return buffer.array();
    }

    /**
     * Генерация данных для сертификата по правилу (для зашифровки):
     *   | | | | | | | | |
     *   [1 байт] - Header
     *   [1 байт] - Type
     *   [1 байт] - Issuer identifier
     *   [2 байта] - Validity period: month, year
     *   [3 байта] - Certificate serial number
     *   [16 байт] - Subject: device SN + device model
     *   [20 байт] - SHA-1
     *   [201 байт] - Leftmost public key modulus
     */
    public byte[] getCertDataForEncrypting()
    {
        // 1 + 23 + 20 + 201 = 245 bytes, CERT_DATA_LENGTH.
        ByteBuffer buffer = ByteBuffer.allocate(CERT_DATA_LENGTH);
        buffer.put(header);

        fillBufferByCertFields(buffer);

        buffer.put(hash);
        buffer.put(leftmostPublicKeyModulus);

        return buffer.array();
    }

    /**
     * Добавление остаточной части публичного ключа модуля.
     */
    public byte[] getCertDataWithReminder(boolean encrypted)
    {
        // 256 + 55 = 311 bytes; with encrypted true, encryptedData must already be set and at most
        // 256 bytes long.
        ByteBuffer buffer = ByteBuffer.allocate(PUBLIC_KEY_MODULUS_LENGTH + REMINDER_LENGTH);

        if (encrypted)
        {
            buffer.put(encryptedData);
        }
        else
        {
            buffer.put(getCertData());
        }

        buffer.put(publicKeyModulusReminder);

        return buffer.array();
    }

    /**
     * Writes 23 bytes when sizes are right: type, issuer, expiry and serial as packed hex, then
     * the 16-byte subject in the platform default charset.
     */
    private void fillBufferByCertFields(ByteBuffer buffer)
    {
        buffer.put(Util.hexStringToByteArray(type.getHex()));
        buffer.put(Util.hexStringToByteArray(issuerId));
        buffer.put(Util.hexStringToByteArray(expiryDate));
        buffer.put(Util.hexStringToByteArray(serialNumber));
        buffer.put(deviceSN.getBytes());
        buffer.put(deviceModel.getBytes());
    }
}
