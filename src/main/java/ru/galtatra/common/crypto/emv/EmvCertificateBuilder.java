/*
 * Issues EMV certificates through a payShield 9000 HSM interface. A root certificate gets a fresh
 * 2048-bit signature-only RSA key from the HSM and is hashed with SHA-1 but not signed; it is
 * returned together with that key. A subordinate certificate is built from a parsed CSR, hashed,
 * and then signed by the HSM with the caller's private exponent and no further hashing. The
 * signature is checked against the caller's modulus and the builder's public exponent before the
 * certificate is returned.
 */
package ru.galtatra.common.crypto.emv;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class EmvCertificateBuilder
{

   private IPayShield9000 hsm;
   private int publicExponent;

   private static final boolean PCI_HSM_COMPLIANCE = false;
   private static final IPayShield9000.HashAlgorithm defaultHashAlgorithm = IPayShield9000.HashAlgorithm.NO_HASH;
   private static final int defaultRsaKeyLength = 2048;
   private static final IPayShield9000.PublicKeyEncodingRule defaultPkEncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;


    public EmvCertificateBuilder(IPayShield9000 hsm, int publicExponent)
    {
        this.hsm = hsm;
        this.publicExponent = publicExponent;
    }

   /**
    * Leaves hsm unset; both create methods call hsm, so they need an instance built with the other
    * constructor.
    */
   public EmvCertificateBuilder(int publicExponent)
    {
        this.publicExponent = publicExponent;
    }


    /**
     * Формирование корневого сертификата.
     */
    public EmvCertificateWithKey createRootCertificate(int issuerId, long expiryDate,
                               int serialNumber, String deviceSN,
                               String deviceModel) throws Exception
    {
        // Генерируется RSA-ключ корневого сертификата; ключ возвращается вместе с сертификатом.
        PayShield9000RsaKey rootRsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, defaultRsaKeyLength, defaultPkEncodingRule, publicExponent);
        byte[] publicKeyModulus = EmvUtils.extractPublicKeyModulus(rootRsaKey.PublicKey);

        EmvCsr csr = createRootCsr(deviceSN, deviceModel, publicKeyModulus);

        // getInstance splits the modulus into 0xC9 leftmost and 0x37 remaining bytes (201 + 55 =
        // 256), so the modulus must hold at least 256 bytes.
        EmvCertificate certificate = EmvCertificate.getInstance(EmvCertificate.Type.ROOT.getCode(), issuerId, expiryDate, serialNumber, csr);

        byte[] forHash = certificate.getDataForHashing();

        String hashStr = EmvUtils.hashSHA1(forHash);
        certificate.setHash(Util.hexStringToByteArray(hashStr));

        return new EmvCertificateWithKey(certificate, rootRsaKey);
    }

    private EmvCsr createRootCsr(String deviceSN, String deviceModel, byte[] publicKeyModulus)
    {
        return new EmvCsr(deviceSN, deviceModel, publicKeyModulus);
    }


    /**
     * Формирование подчинённого сертификата по запросу (CSR).
     *
     * @param serialNumber - Serial of the Certificate
     */
    public EmvCertificateWithKey createSubCertificate(int issuerId, long expiryDate,
            int serialNumber, byte[] csr, byte[] privateExponent, byte[] publicKeyModulus) throws Exception
    {
        EmvCertificate certificate;
        EmvCsr parsedCsr;

        parsedCsr = EmvCsr.getInstance(csr);

        certificate = EmvCertificate.getInstance(EmvCertificate.Type.CAD.getCode(), issuerId, expiryDate, serialNumber, parsedCsr);

        byte[] forHash = certificate.getDataForHashing();

        String hashStr = EmvUtils.hashSHA1(forHash);
        // The hash must be set before getCertDataForEncrypting, which puts it into its buffer;
        // ByteBuffer.put with a null array would throw.
        certificate.setHash(Util.hexStringToByteArray(hashStr));

        // Подпись данных сертификата закрытым ключом в HSM
        byte[] signature = hsm.RsaSignatureCalculate(certificate.getCertDataForEncrypting(), privateExponent, defaultHashAlgorithm);

        certificate.setEncryptedData(signature);

        // Verifies with the builder's publicExponent, so that exponent must belong to the same key
        // as privateExponent; on a mismatch an exception is thrown and nothing is returned.
        if (!EmvUtils.validateNoHashRSASign(certificate.getEncryptedData(), certificate.getCertDataForEncrypting(), publicKeyModulus, publicExponent))
            throw new Exception("Ошибка проверки подписи издаваемого EMV сертификата!");

        // No key is returned, because the signing key stays with the caller.
        return new EmvCertificateWithKey(certificate, null);
    }
}
