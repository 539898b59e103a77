package ru.galtatra.common.crypto.pkix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentVerifier;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Utils;

/**
 * Компонент для создания сертификатов
 *
 */
public class CertificateBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateBuilder.class);
    private static final boolean PCI_HSM_COMPLIANCE = false; // Compliance mode for PCI HSM //

    /**
     * Получить инстанс компонента для создания сертификатов
     *
     * @deprecated Use {@link #getInstance(IPayShield9000)} instead
     * @param hsmIpAddress адрес HSM
     * @param hsmIpPort порт HSM
     * @param lmkId идентификатор LMK HSM
     * @return instance of this class
     * @throws java.lang.Exception
     * @see #getInstance(IPayShield9000) #getInstance(IPayShield9000)
     */
    @Deprecated
    public static CertificateBuilder getInstance(String hsmIpAddress, int hsmIpPort, int lmkId) throws Exception {
        try {
            initHsm(hsmIpAddress, hsmIpPort, PCI_HSM_COMPLIANCE, lmkId);

            if (random == null) random = SecureRandom.getInstance("SHA1PRNG");
        } catch (IOException e) {
            LOG.error("Init HSM failed", e);
            throw new Exception(String.format("Probably unable to connect to HSM using address %s:%d", hsmIpAddress, hsmIpPort));
        }

        return new CertificateBuilder();
    }


    /**
     * Получить инстанс компонента для создания сертификатов
     *
     * @param hsmInstance инстанс HSM
     * @return instance of this class
     * @throws java.security.NoSuchAlgorithmException
     */
    public static CertificateBuilder getInstance(IPayShield9000 hsmInstance) throws NoSuchAlgorithmException {
        try {
            if(hsm == null)
                hsm = hsmInstance;

            if (random == null) random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            LOG.error("SHA1PRNG not found", e);
            throw e;
        }

        return new CertificateBuilder();
    }


    /**
     * Создать корневой самоподписанный сертификат
     *
     * @param name имя владельца
     * @param notBefore начало срока действия
     * @param notAfter окончание срока действия
     * @param crlDistributionPoints список точек распространения списков отозванных сертификатов
     * @return инстанс сертификата с открытыми и закрытыми ключами
     * @throws java.lang.Exception
     */
    public X509CertificateWithKey createSelfSignedCertificate(X500Name name, Date notBefore, Date notAfter, Collection<String> crlDistributionPoints) throws Exception {
        // Generate root's private/public keys //
        PayShield9000RsaKey rootRsaKey = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, defaultRsaKeyLength, defaultPkEncodingRule, defaultPublicExponent);

        PKCS10CertificationRequest req = createCertificationRequest(name, rootRsaKey, true, crlDistributionPoints);
        if (!validateCertificationRequest(req))
            throw new Exception("Request's signature is CORRUPTED!");

        X509CertificateHolder rootCert = createCertificateHolder(req, notBefore, notAfter, req.getSubject(), req.getSubjectPublicKeyInfo(), rootRsaKey.PrivateExponent);
        if(!validateCertificate(rootCert, rootCert))
            throw new Exception("Certificate's signature is CORRUPTED!");

        return new X509CertificateWithKey(rootRsaKey, rootCert);
    }


    /**
     * Создать сертификат
     *
     * @param req запрос
     * @param notBefore начало срока действия
     * @param notAfter окончание срока действия
     * @param issuerCert сертификат, которым подписать новый сертификат
     * @param issuerPrivateKey закрытый ключ, которым подписать новый сертификат
     * @return сгенерированный сертификат
     * @throws java.security.cert.CertificateException
     * @throws java.io.IOException
     * @throws ru.galtatra.common.crypto.payshield9000.PayShield9000Exception
     */
    public X509Certificate createCertificate(PKCS10CertificationRequest req, Date notBefore, Date notAfter, X509Certificate issuerCert, byte[] issuerPrivateKey) throws CertificateException, IOException, PayShield9000Exception {
        if (!validateCertificationRequest(req))
            throw new CertificateException("Request's signature is CORRUPTED!");

        X509Certificate subjectCert = createCertificate(req, notBefore, notAfter, new JcaX509CertificateHolder(issuerCert).getSubject(), new X509CertificateHolder(issuerCert.getEncoded()).getSubjectPublicKeyInfo(), issuerPrivateKey);
        if(!validateCertificate(subjectCert, issuerCert))
            throw new CertificateException("Certificate's signature is CORRUPTED!");

        return subjectCert;
    }


    /**
     * Разобрать запрос на сертификат
     * 
     * @param buf бинарные данные запроса
     * @return запрос на сертификат
     * @throws java.io.IOException
     */
    public static PKCS10CertificationRequest parseCertificationRequest(byte[] buf) throws IOException {
        return new PKCS10CertificationRequest(buf);
    }


    /**
     * Разобрать сертификат
     *
     * @param buf бинарные данные сертификата
     * @return сертификат
     * @throws java.security.cert.CertificateException
     */
    public static X509Certificate parseCertificate(byte[] buf) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buf));
    }


    /**
     * Создать запрос на выдачу сертификата
     *
     * @param name имя владельца
     * @param subjectKey ключевая пара владельца
     * @param isCA является ли удостоверяющим центром
     * @param crlDistributionPoints список точек распространения списков отозванных сертификатов
     * @return запрос на сертификат
     * @throws java.lang.Exception
     */
    private static PKCS10CertificationRequest createCertificationRequest(X500Name name, PayShield9000RsaKey subjectKey, boolean isCA, Collection<String> crlDistributionPoints) throws Exception {
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        if (isCA) {
            extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            extGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
            if (crlDistributionPoints.size() > 0) {
                List<DistributionPoint> dPoints = new ArrayList<>();
                for (String s : crlDistributionPoints) {
                    DistributionPointName dpName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, s)));
                    dPoints.add(new DistributionPoint(dpName, null, null));
                }
                extGen.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(dPoints.toArray(new DistributionPoint[dPoints.size()])));
            }
        }

        ContentSigner signer = new PayShield9000ContentSigner(hsm, defaultHashAlgorithm, subjectKey.PrivateExponent);
        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), subjectKey.PublicKey);

        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
        extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(name, subjPubKeyInfo)
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        return b.build(signer);
    }


    /**
     * Создать сертификат
     *
     * @param req запрос
     * @param notBefore начало срока действия
     * @param notAfter окончание срока действия
     * @param issuerName имя подписавшего
     * @param issuerPublicKeyInfo открытый ключ подписавшего
     * @param issuerPrivateKey закрытый ключ, которым подписать сертификат
     * @return сгенерированный сертификат
     * @throws ru.galtatra.common.crypto.payshield9000.PayShield9000Exception
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateException
     */
    private static X509Certificate createCertificate(PKCS10CertificationRequest req, Date notBefore, Date notAfter, X500Name issuerName, SubjectPublicKeyInfo issuerPublicKeyInfo, byte[] issuerPrivateKey) throws PayShield9000Exception, IOException, CertificateException {
        X509CertificateHolder h = createCertificateHolder(req, notBefore, notAfter, issuerName, issuerPublicKeyInfo, issuerPrivateKey);

        return parseCertificate(h.getEncoded());
    }


    /**
     * Создать сертификат
     *
     * @param req запрос
     * @param notBefore начало срока действия
     * @param notAfter окончание срока действия
     * @param issuerName имя подписавшего
     * @param issuerPublicKeyInfo открытый ключ подписавшего
     * @param issuerPrivateKey закрытый ключ, которым подписать сертификат
     * @return возвращает X509CertificateHolder для дальнейшей обработки
     * @throws ru.galtatra.common.crypto.payshield9000.PayShield9000Exception
     * @throws java.io.IOException
     */
    private static X509CertificateHolder createCertificateHolder(PKCS10CertificationRequest req, Date notBefore, Date notAfter, X500Name issuerName, SubjectPublicKeyInfo issuerPublicKeyInfo, byte[] issuerPrivateKey) throws PayShield9000Exception, IOException {
        BigInteger serialNumber = new BigInteger(1, hsm.generateRandom(16));
        X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(issuerName, serialNumber, notBefore, notAfter, req.getSubject(), req.getSubjectPublicKeyInfo());

        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());

        List<String> oids = new ArrayList<>();

        SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(req.getSubjectPublicKeyInfo());
        certGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);
        oids.add(Extension.subjectKeyIdentifier.getId());

        AuthorityKeyIdentifier issuerKeyIdentifier = extUtils.createAuthorityKeyIdentifier(issuerPublicKeyInfo);
        certGen.addExtension(Extension.authorityKeyIdentifier, false, issuerKeyIdentifier);
        oids.add(Extension.authorityKeyIdentifier.getId());

        Attribute[] attrs = req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        for (Attribute attr : attrs) {
            ASN1Encodable exts[] = attr.getAttributeValues();
            for (ASN1Encodable value : exts) {
                Extensions ext = Extensions.getInstance(value);
                if (ext != null) {
                    Enumeration en = ext.oids();
                    while (en.hasMoreElements()) {
                        ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) en.nextElement();
                        if (oids.contains(oid.getId())) continue;

                        Extension extVal = ext.getExtension(oid);
                        certGen.addExtension(extVal.getExtnId(), extVal.isCritical(), extVal.getParsedValue());
                        oids.add(extVal.getExtnId().getId());
                    }
                }
            }
        }

        ContentSigner signer = new PayShield9000ContentSigner(hsm, defaultHashAlgorithm, issuerPrivateKey);
        return certGen.build(signer);
    }


    /**
     * Проверить подлинность запроса на сертификат
     *
     * @param req запрос
     * @return boolean
     * @throws java.io.IOException
     */
    public static boolean validateCertificationRequest(PKCS10CertificationRequest req) throws IOException{
        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, req.getSignatureAlgorithm(), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();
        os.write(req.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
        os.close();

        return verifier.verify(req.getSignature());
    }


    /**
     * Проверить подлинность сертификата
     *
     * @param subjectCert проверяемый сертификат
     * @param issuerCert сертификат центра, которым проверяется сертификат
     * @return boolean
     * @throws java.security.cert.CertificateEncodingException
     * @throws java.io.IOException
     */
    public static boolean validateCertificate(X509CertificateHolder subjectCert, X509CertificateHolder issuerCert) throws CertificateEncodingException, IOException {
        Certificate subjectCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(subjectCert.getEncoded()));
        Certificate issuerCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(issuerCert.getEncoded()));

        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, subjectCertificate.getSignatureAlgorithm(), issuerCertificate.getTBSCertificate().getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();
        os.write(subjectCertificate.getTBSCertificate().getEncoded());
        os.close();

        return verifier.verify(subjectCert.getSignature());
    }


    /**
     * Проверить подлинность сертификата
     *
     * @param subjectCert проверяемый сертификат
     * @param issuerCert сертификат, которым проверяется сертификат
     * @return boolean
     * @throws java.security.cert.CertificateEncodingException
     * @throws java.io.IOException
     */
    public static boolean validateCertificate(X509Certificate subjectCert, X509Certificate issuerCert) throws CertificateEncodingException, IOException {
        Certificate subjectCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(subjectCert.getEncoded()));
        Certificate issuerCertificate = Certificate.getInstance(ASN1Sequence.fromByteArray(issuerCert.getEncoded()));

        ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, subjectCertificate.getSignatureAlgorithm(), issuerCertificate.getTBSCertificate().getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        OutputStream os = verifier.getOutputStream();
        os.write(subjectCert.getTBSCertificate());
        os.close();

        return verifier.verify(subjectCert.getSignature());
    }


    /**
     * Создать список отозванных сертификатов
     *
     * @param issuerCert сертификат центра
     * @param issuerPrivateKey закрытый ключ, которым подписать CRL
     * @param thisUpdate время выпуска CRL
     * @param nextUpdate время следующего обновления CRL
     * @param crlEntries записи отозванных сертификатов для включения в CRL
     * @param previousCrl предыдущий CRL или null
     * @return сгенерированный CRL
     * @throws java.security.cert.CertificateEncodingException
     * @throws java.io.IOException
     */
    public X509CRLHolder createCrl(X509Certificate issuerCert, byte[] issuerPrivateKey, Date thisUpdate, Date nextUpdate, List<CrlEntryParams> crlEntries, X509CRLHolder previousCrl) throws CertificateEncodingException, IOException {
        X509v2CRLBuilder crlGen = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuerCert).getSubject(), thisUpdate);
        crlGen.setNextUpdate(nextUpdate);

        //если имеется CRL, то добавить в текущий все записи из него
        if (previousCrl != null) {
            crlGen.addCRL(previousCrl);
        }

        for (CrlEntryParams e : crlEntries) {
            crlGen.addCRLEntry(new BigInteger(ru.galtatra.common.Util.hexStringToByteArray(e.sn)), new Date(e.time), e.reason.toInt());
        }

        BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
        crlGen.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(new X509CertificateHolder(issuerCert.getEncoded()).getSubjectPublicKeyInfo()));
        crlGen.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        crlGen.addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

        ContentSigner signer = new PayShield9000ContentSigner(hsm, defaultHashAlgorithm, issuerPrivateKey);
        return crlGen.build(signer);
    }


    @Deprecated
    private static void initHsm(String hsmIpAddress, int hsmIpPort, boolean pciCompliance, int lmkId) throws IOException, PayShield9000Exception {
        hsm = PayShield9000Utils.initHsm(hsmIpAddress, hsmIpPort, pciCompliance, lmkId);
    }

    private static final IPayShield9000.HashAlgorithm defaultHashAlgorithm = IPayShield9000.HashAlgorithm.SHA_256;
    private static final int defaultRsaKeyLength = 2048;
    private static final Integer defaultPublicExponent = 3;
    private static final IPayShield9000.PublicKeyEncodingRule defaultPkEncodingRule = IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO;

    public static IPayShield9000 hsm = null;
    private static SecureRandom random = null;
}
