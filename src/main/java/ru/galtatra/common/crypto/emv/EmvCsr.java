/*
 * Holds a certificate signing request: a 10-byte device serial number, a 6-byte device model and a
 * 256-byte public key modulus, 272 bytes in all. getInstance slices a raw request at those
 * offsets, and getEncoded writes the fields back in the same order.
 */
package ru.galtatra.common.crypto.emv;

import java.nio.ByteBuffer;

import ru.galtatra.common.Util;

public class EmvCsr
{
    public static int DEVICE_SN_LENGTH = 10;
    public static int DEVICE_MODEL_LENGTH = 6;
    public static int SUBJECT_LENGTH = DEVICE_SN_LENGTH + DEVICE_MODEL_LENGTH;
    public static int PUBLIC_KEY_MODULUS_LENGTH = 0x100;
    public static int CSR_LENGTH = SUBJECT_LENGTH + PUBLIC_KEY_MODULUS_LENGTH;


    private String deviceSN;
    private String deviceModel;
    private byte[] publicKeyModulus;

    public static EmvCsr getInstance(byte[] csr) throws Exception
    {
        // Only input of exactly 272 bytes is accepted; shorter or longer requests throw before any
        // copying.
        if (csr.length != SUBJECT_LENGTH + PUBLIC_KEY_MODULUS_LENGTH)
            throw new Exception("Некорректная длина запроса на EMV сертификат.");

        byte[] sn = new byte[DEVICE_SN_LENGTH];
        byte[] model = new byte[DEVICE_MODEL_LENGTH];
        System.arraycopy(csr, 0, sn, 0, DEVICE_SN_LENGTH);
        System.arraycopy(csr, DEVICE_SN_LENGTH, model, 0, DEVICE_MODEL_LENGTH);

        EmvCsr emvCsr = new EmvCsr();
        // The bytes are decoded with the platform default charset, then passed through
        // Util.fillString with the field width and a NUL fill character.
        emvCsr.setDeviceSN(Util.fillString(new String(sn), DEVICE_SN_LENGTH, false, '\000'));
        emvCsr.setDeviceModel(Util.fillString(new String(model), DEVICE_MODEL_LENGTH, false, '\000'));

        byte[] key = new byte[PUBLIC_KEY_MODULUS_LENGTH];
        System.arraycopy(csr, SUBJECT_LENGTH, key, 0, PUBLIC_KEY_MODULUS_LENGTH);
        emvCsr.setPublicKeyModulus(key);

        return emvCsr;
    }

    public EmvCsr()
    {

    }

    public EmvCsr(String deviceSN, String deviceModel, byte[] publicKeyModulus)
    {
        this.deviceSN = Util.fillString(deviceSN, DEVICE_SN_LENGTH, false, '\000');
        this.deviceModel = Util.fillString(deviceModel, DEVICE_MODEL_LENGTH, false, '\000');
        // The modulus is stored as given, with no length check; EmvCertificate.getInstance later
        // copies 256 bytes out of it.
        this.publicKeyModulus = publicKeyModulus;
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

    public byte[] getPublicKeyModulus()
    {
        return publicKeyModulus;
    }

    public void setPublicKeyModulus(byte[] publicKeyModulus)
    {
        this.publicKeyModulus = publicKeyModulus;
    }

    public byte[] getEncoded()
    {
        // The buffer holds exactly 272 bytes. If the encoded strings plus modulus exceed it, put
        // throws BufferOverflowException; if they fall short, the tail stays zero.
        ByteBuffer buffer = ByteBuffer.allocate(CSR_LENGTH);
        buffer.put(deviceSN.getBytes());
        buffer.put(deviceModel.getBytes());
        buffer.put(publicKeyModulus);

        return buffer.array();
    }
}
