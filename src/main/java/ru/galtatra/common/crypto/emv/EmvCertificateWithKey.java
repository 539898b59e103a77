/*
 * Pairs an EmvCertificate with the RSA key it was issued with. The builder fills the key only for
 * root certificates and leaves it null for subordinate ones. The key field is public alongside its
 * accessors.
 */
package ru.galtatra.common.crypto.emv;

import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class EmvCertificateWithKey
{
    private EmvCertificate certificate;
    public PayShield9000RsaKey key;

    public EmvCertificateWithKey(EmvCertificate certificate, PayShield9000RsaKey key)
    {
        this.certificate = certificate;
        this.key = key;
    }

    public EmvCertificate getCertificate()
    {
        return certificate;
    }

    public void setCertificate(EmvCertificate certificate)
    {
        this.certificate = certificate;
    }

    public PayShield9000RsaKey getKey()
    {
        return key;
    }

    public void setKey(PayShield9000RsaKey key)
    {
        this.key = key;
    }
}
