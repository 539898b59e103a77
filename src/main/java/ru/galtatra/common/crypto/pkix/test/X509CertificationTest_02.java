/*
 * Builds a two-level certificate chain with the HSM-backed CertificateBuilder: a self-signed root
 * CA certificate, then a sub-CA certificate signed with the root's private key. Each certificate's
 * DER bytes are saved under ./Data and parsed back with the platform X.509 factory. The sub-CA key
 * pair is generated on the HSM, and a PKCS#10 request carrying CA extensions is built and signed
 * with it. That request is then encoded and re-parsed before being passed to the builder. The
 * request step uses the static CertificateBuilder.hsm, and main only calls it after getInstance
 * has run.
 */
package ru.galtatra.common.crypto.pkix.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000.HashAlgorithm;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.PublicKeyEncodingRule;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.RsaKeyUsage;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;
import ru.galtatra.common.crypto.pkix.CertificateBuilder;
import ru.galtatra.common.crypto.pkix.Sha1DigestCalculator;
import ru.galtatra.common.crypto.pkix.X509CertificateWithKey;

public class X509CertificationTest_02
{
	/**
	 * Set once at the start of main and used for both the self-signed and the issued certificate.
	 */
	private static CertificateBuilder builder;
	public static void main(String[] args) throws Exception 
	{
		builder = CertificateBuilder.getInstance(System.getProperty("hsm.address", "10.35.1.100"), 1500, 0);
		
		// We need to create self-signed CA certificate - STP Root CA
		String rootCaName = "CN=STP Root Certification Authority,O=Sample Org,OU=DRPP,L=Moscow,C=RU";
		String subCaName = "CN=STP CAD Certification Authority,O=Sample Org,OU=DRPP,L=Moscow,C=RU";
		
		Collection<String> crlDistPoints = new ArrayList<String>(1); 
		crlDistPoints.add("http://ca.sample.example/crl/test/");
		
		// The validity is 1080 days: 1080*24*60*60 is 93,312,000, which fits in an int, and the
		// trailing 1000L makes the product the long 93,312,000,000 ms.
		X509CertificateWithKey rootCaCert = builder.createSelfSignedCertificate(new X500Name(rootCaName), 
																	 new Date(System.currentTimeMillis()), 
																	 new Date(System.currentTimeMillis()+(1080 * 24*60*60*1000L)),
																	 crlDistPoints);
		byte[] rootCaCertData = rootCaCert.cert.getEncoded();
		// This private key data from the root result is what signs the sub-CA certificate in the
		// createCertificate call below.
		byte[] rootCaPrivateKey = rootCaCert.key.PrivateExponent;
		Save(rootCaCertData, "./Data/RootCa_02.cer");
		// The returned certificate is discarded; the call only shows that the saved bytes parse as
		// X.509, and it throws CertificateException if they do not.
		ReadCertificate("./Data/RootCa_02.cer");

		// Create CA certificate - STP CAD Sub-CA
		byte[] subCaRequestData = CreateCertificationRequest(subCaName).getEncoded();
		
		// The request is encoded and then parsed again, so the builder receives the request as it
		// would be read from a file. The root certificate supplies the issuer, and the root key
		// signs.
		X509Certificate subCaCert = builder.createCertificate(CertificateBuilder.parseCertificationRequest(subCaRequestData), 
															  new Date(System.currentTimeMillis()),
															  new Date(System.currentTimeMillis()+(180 * 24*60*60*1000L)), 
															  CertificateBuilder.parseCertificate(rootCaCertData), 																			 
															  rootCaPrivateKey);
		byte[] subCaCertData = subCaCert.getEncoded();
		Save(subCaCertData, "./Data/SubCa_02.cer");
		ReadCertificate("./Data/SubCa_02.cer");
	}
	
	private static PKCS10CertificationRequest CreateCertificationRequest(String subjectName) 
			throws Exception, IOException, UnsupportedEncodingException, FileNotFoundException
	{
		// create RSA keys need for working with Certification Request
		PayShield9000RsaKey rsaKey = CertificateBuilder.hsm.GenerateRsaKey(RsaKeyUsage.SIGNATURE_ONLY, 
																	  2048, 
																	  PublicKeyEncodingRule.COMPLEMENT_OF_TWO,
																	  3);
		
		// create content signer; the subject public key info names the key's algorithm, rsaEncryption
		PayShield9000ContentSigner signer = new PayShield9000ContentSigner(
												CertificateBuilder.hsm,
												HashAlgorithm.SHA_256,
												rsaKey.PrivateExponent);
		// The algorithm identifier names the key type, rsaEncryption with NULL parameters; the
		// signature algorithm comes from the signer.
		SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey.PublicKey);
		
		// requested CA extensions: basic constraints, key usage and subject key identifier
		ExtensionsGenerator extGen = new ExtensionsGenerator();
		extGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		// The flags are OR-ed bit constants: digitalSignature 128, keyCertSign 4 and cRLSign 2
		// give 134.
		extGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils(new Sha1DigestCalculator());
		// The identifier is the SHA-1 digest of the public key bits, so it is always 20 bytes.
		SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjPubKeyInfo);
		// Marked non-critical, unlike the two extensions above.
		extGen.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

		// create request
		PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectName), subjPubKeyInfo)
			.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
		// The HSM signs the request info, which includes the extensionRequest attribute, with the
		// new private key.
		return b.build(signer);
	}
	
	/**
	 * Save data into file (rewrite file if exists)
	 * 
	 * @param data		data to save
	 * @param fileName	name of file to save
	 * @throws IOException 
	 */
	private static void Save(byte[] data, String fileName) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(data);
		fos.flush();
		fos.close();
	}
	
	/**
	 * Read Certificate from file
	 * 
	 * @param fileName 	name of file where Certificate is stored
	 * @return			parsed Certificate
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws CertificateException 
	 */
	private static X509Certificate ReadCertificate(String fileName) throws FileNotFoundException, IOException, CertificateException
	{
		// read Certificate from file
		File f = new File(fileName);
		// The buffer is sized from the file length so that a single read takes the whole file.
		byte[] buf = new byte[(int)f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(buf);
		fis.close();
		
		// The X.509 factory accepts either DER or PEM-wrapped input, so both kinds of file load
		// here.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bIn = new ByteArrayInputStream(buf);
		return (X509Certificate) certFactory.generateCertificate(bIn);
	}
}
