/*
 * Pairs a PayShield9000RsaKey with the certificate holder built for it, as
 * createSelfSignedCertificate returns for a new root.
 */
package ru.galtatra.common.crypto.pkix;

import org.bouncycastle.cert.X509CertificateHolder;

import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

/**
 * Сертификат вместе с его ключевой парой
 */
public class X509CertificateWithKey {
    public PayShield9000RsaKey key;
    public X509CertificateHolder cert;

    public X509CertificateWithKey(PayShield9000RsaKey key, X509CertificateHolder cert) {
        this.key = key;
        this.cert = cert;
    }
}
