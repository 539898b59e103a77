package ru.galtatra.common.crypto.pkix.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.HashAlgorithm;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.PciHsmComplianceStatus;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.PublicKeyEncodingRule;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.RsaKeyUsage;
import ru.galtatra.common.crypto.payshield9000.PayShield9000CommandError;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Connector;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentVerifier;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase;
import ru.galtatra.common.crypto.payshield9000.net.RealHsmBase.RealHsmPort;

/**
 * Manual end-to-end run that builds a two-level chain with HSM-held keys: a self-signed root, then
 * a CAD certificate signed by the root. Each request and certificate is written to the working
 * directory and read back before its signature is checked.
 */
public class X509CertifcationTest
{
	/**
	 * initHsm passes this one flag to both the HSM base and the connector, so the two always agree
	 * on compliance mode.
	 */
	private static final boolean PCI_HSM_COMPLIANCE = false;	// Support PCI-HSM compliance
	/**
	 * Shared by every helper and null until initHsm runs, so initHsm has to be the first call in
	 * main.
	 */
	private static IPayShield9000 hsm = null;					// HSM interface

	public static void main(String[] args)
	{
		// Any failure prints only its message and ends the run, because later steps need the keys
		// and files from earlier ones. UnsupportedEncodingException is a subclass of IOException,
		// so the catches must stay in this order to compile.
		try
		{
		    // ______________________________ Initialize HSM ______________________________
			initHsm(PCI_HSM_COMPLIANCE);
			
			// ______________________________ Create ROOT certificate ______________________________

			// STEP 1: Read ROOT certificate from external file
			ReadCertificate("Data/MS.Root.CA.2011.cer");
			
			// STEP 2: Generate 2048 RSA key with public exponent = 3 of "signature only" KEY USAGE
			PayShield9000RsaKey rootRsaKey = hsm.GenerateRsaKey(RsaKeyUsage.SIGNATURE_ONLY, 2048, PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
			System.out.println("SUCCESS!!");

			// STEP 3: Create ROOT CERTIFICATION REQUEST needs for create self-signed certificate
			String 	subjectName = "CN=STP Root Certification Authority,O=Sample Org,OU=DRPP,OU=STP";
			// One hash algorithm is used for both requests and both certificates.
			HashAlgorithm hashAlg = HashAlgorithm.SHA_256;
			String requestFileName = "Req_SS_01.csr";
			// The request is signed with the root's own private key, which proves the requester
			// holds the key.
			PKCS10CertificationRequest req = CreateCertificationRequest(subjectName, rootRsaKey, hashAlg, requestFileName);

			// STEP 4: Check Certification Request by read it back
			req = ReadCertificationRequest(requestFileName);

			// STEP 5: Validate Certification Request
			boolean isValid = ValidateCertificationRequest(req);
			// A bad signature is only reported; the run still goes on to issue a certificate from
			// the request.
			if (isValid) System.out.println("Request's signature is OK"); else System.out.println("Request's signature is CORRUPTED!");

			// STEP 6: Create self-signed ROOT Certificate
			String 		certFileName = "Cert_SS_01";
			// Issuer equal to subject makes the step 6 certificate self-signed.
			String 		issuerName 	  = subjectName;
			// Serials are fixed at 1 for the root and 2 for CAD, so every rerun produces the same
			// serials.
			BigInteger   sn   		  = BigInteger.valueOf(1);
			// Signed with the root key itself, so its own public key verifies it in step 7.
			// Validity is 1000*60*60*24*30*12 ms = 31,104,000,000 ms, which is 360 days from now.
			X509Certificate rootCert  = CreateCertificate(req, sn, issuerName, rootRsaKey.PrivateExponent, hashAlg, certFileName);

			// STEP 7: Check self-signed ROOT Certificate
			rootCert = ReadCertificate(certFileName);
			// A self-signed certificate serves as its own issuer.
			isValid = ValidateCertificate(rootCert, rootCert);
			if (isValid) System.out.println("Certificate's signature is OK"); else System.out.println("Certificate's signature is CORRUPTED!");
			
			// ______________________________ Create CAD (public-key) certificate ______________________________

			// STEP 9: Generate 2048 RSA key with public exponent = 3 of "both for signature and KeyManagement" KEY USAGE
			PayShield9000RsaKey cadRsaKey = hsm.GenerateRsaKey(RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 2048, PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
			System.out.println("SUCCESS!!");

			// STEP 10: Create CAD CERTIFICATION REQUEST needs for create CAD certificate
			subjectName = 	"CN=CAD Certification Authority,O=Sample Org,OU=DRPP,OU=STP";
			requestFileName = "Req_CAD_01";
			req = CreateCertificationRequest(subjectName, cadRsaKey, hashAlg, requestFileName);

			// STEP 11: Check Certification Request by read it back
			req = ReadCertificationRequest(requestFileName);

			// STEP 12: Validate Certification Request
			isValid = ValidateCertificationRequest(req);
			if (isValid) System.out.println("Request's signature is OK"); else System.out.println("Request's signature is CORRUPTED!");

			// STEP 13: Create CAD Certificate signed by ROOT key
			certFileName = "Cert_CAD_01";
			// The issuer is taken from the root certificate as read back from file, so it follows
			// the subject that certificate actually encodes.
			issuerName 	  = X500Name.getInstance(rootCert.getSubjectX500Principal().getEncoded()).toString();
			sn   		  = BigInteger.valueOf(2);
			// The CAD private key is not used here. The certificate carries the CAD public key
			// from the request and is signed with the root private key.
			X509Certificate cadCert  = CreateCertificate(req, sn, issuerName, rootRsaKey.PrivateExponent, hashAlg, certFileName);

			// STEP 14: Check CAD Certificate against ROOT Certificate
			cadCert = ReadCertificate(certFileName);
			// Checked against the root key. Passing cadCert twice would check against the CAD key
			// instead.
			isValid = ValidateCertificate(cadCert, rootCert);
			if (isValid) System.out.println("Certificate's signature is OK"); else System.out.println("Certificate's signature is CORRUPTED!");
		}
		catch (UnsupportedEncodingException e) { System.out.println(e.getMessage()); }
		catch (IOException e) 				   { System.out.println(e.getMessage()); }
		catch (Exception e)					   { System.out.println(e.getMessage()); }
	}
	
	/**
	 * Create self-signed Certification Request needs for subsequent creation self-signed Certificate
	 * 
	 * @param subjectName	subject of certificate (for example: "CN=Client Certification Authority,O=Sample Org,OU=DRPP,OU=STP")
	 * @param rsaKey		RSA key of subject
	 * @param hashAlg		Hash algorithm used to sign Certification Request
	 * @param fileName		optional file for storage Certification Request (will rewrite if exists, use null if need not store request to file)
	 * @return				created Certification Request
	 * @throws Exception
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	private static PKCS10CertificationRequest CreateCertificationRequest(String subjectName, PayShield9000RsaKey rsaKey, HashAlgorithm hashAlg, String fileName) 
		throws Exception, IOException, UnsupportedEncodingException, FileNotFoundException
	{
		// Signing happens inside the HSM with the given private key bytes.
		PayShield9000ContentSigner signer = new PayShield9000ContentSigner(hsm, hashAlg, rsaKey.PrivateExponent);
		
		// The SubjectPublicKeyInfo names the key's algorithm, rsaEncryption; the signer names the
		// signature algorithm.
		SubjectPublicKeyInfo subjPubKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey.PublicKey);

		PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(new X500Name(subjectName), subjPubKeyInfo);
		PKCS10CertificationRequest req = b.build(signer);

		// request check
		System.out.println(Util.byteArrayToHexString(req.getEncoded()));
		System.out.println(req.getSubject().toString());
		// Reparsing the encoding confirms it round-trips; the two hex dumps should be identical.
		PKCS10CertificationRequest req2 = new PKCS10CertificationRequest(req.getEncoded());
		System.out.println(Util.byteArrayToHexString(req2.getEncoded()));
		System.out.println(req2.getSubject().toString());
		
		// Save request into file
		if (fileName != null)
		{
			// Overwrites any existing file; a null name skips saving.
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(req.getEncoded());
			fos.flush();
			fos.close();
		}
		
		return req;
	}
	
	/**
	 * Create Certificate from Certification Request
	 * 
	 * @param req				Certification Request
	 * @param sn				Serial Number of created Certificate
	 * @param issuerName		Name of CA (ISSUER)
	 * @param issuerPrivateKey	CA PRIVATE key
	 * @param hashAlg			Hash algorithm used to sign Certificate
	 * @param fileName			Optional file name to store certificate (use null if do not need to store)
	 * @return					created Certificate
	 * @throws Exception
	 */
	private static X509Certificate CreateCertificate(PKCS10CertificationRequest req, BigInteger sn, 
													 String issuerName, byte[] issuerPrivateKey, 
													 HashAlgorithm hashAlg, String fileName) throws Exception 
	{
		// creating cert data
		X509v3CertificateBuilder certGen =  new X509v3CertificateBuilder(new X500Name(issuerName),
																sn,
																// request doesn't contains SN, therefore we need to pass it, NotBefore, NotAfter, Subject & its Public Key
																new Date(System.currentTimeMillis()),
																// notBefore
																new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30 * 12),
																// notAfter
																req.getSubject(),
																req.getSubjectPublicKeyInfo()); 

		// This is the issuer's private key. The subject contributes only the public key and name
		// carried in the request.
		PayShield9000ContentSigner signer = new PayShield9000ContentSigner(hsm, hashAlg, issuerPrivateKey);
		X509CertificateHolder certHolder = certGen.build(signer);
		 
		//obtaining java.security.cert.Certificate from Bouncy Castle's object
		ByteArrayInputStream bIn = new ByteArrayInputStream(certHolder.getEncoded());
		// Converting through the JCA factory yields a java.security X509Certificate with the same
		// encoding as certHolder.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bIn);
		  
		// Save certificate into file
		if (fileName != null)
		{
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(cert.getEncoded());
			fos.flush();
			fos.close();
		}

		return cert;
	}	
	
	/**
	 * Read Certification Request from file
	 * 
	 * @param fileName 	name of file where Certification Request is stored
	 * @return			parsed Certification Request
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static PKCS10CertificationRequest ReadCertificationRequest(String fileName) throws FileNotFoundException, IOException
	{
		// read Request from file
		File f = new File(fileName);
		// The buffer is sized from the file length. A missing file gives 0 here, then
		// FileNotFoundException when the stream opens.
		byte[] buf = new byte[(int)f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(buf);
		fis.close();
		
		// request check
		PKCS10CertificationRequest req_parsed = new PKCS10CertificationRequest(buf);
		// Prints the re-encoded form so it can be compared with the dump printed when the request
		// was created.
		System.out.println(Util.byteArrayToHexString(req_parsed.getEncoded()));
		System.out.println(req_parsed.getSubject().toString());

		return req_parsed;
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
		// Sized the same way as in ReadCertificationRequest.
		byte[] buf = new byte[(int)f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(buf);
		fis.close();
		
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bIn = new ByteArrayInputStream(buf);
		// The X.509 factory accepts both DER and PEM-armoured input, so step 1 works with either
		// form of .cer file.
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(bIn);
		 
		// certificate check
		System.out.println(Util.byteArrayToHexString(cert.getEncoded()));
		System.out.println(cert.getSubjectX500Principal().toString());

		return cert;
	}	
	
	/**
	 * Validate Certification Request
	 * 
	 * @param req	Certification Request to validate
	 * @return		true if the request's signature is valid
	 * @throws Exception 
	 * @throws IOException 
	 */
	private static boolean ValidateCertificationRequest (PKCS10CertificationRequest req) throws Exception, IOException
	{
		SubjectPublicKeyInfo spi = req.getSubjectPublicKeyInfo();
		// Diagnostic output only. The verifier below fetches the same key bytes again.
		System.out.println("PK Info: " + spi.toString());
		DERBitString der = spi.getPublicKeyData();
		System.out.println("DER Bit: " + der.toString());
		byte[] b = der.getBytes();
		System.out.println("Key Dat: " + Util.byteArrayToHexString(b));
		
		// Uses the public key inside the request itself, so this proves only that the requester
		// holds the matching private key.
		ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, req.getSignatureAlgorithm(), req.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
		OutputStream os = verifier.getOutputStream();
		// The signature covers the DER encoding of CertificationRequestInfo, not the whole
		// request.
		os.write(req.toASN1Structure().getCertificationRequestInfo().getEncoded("DER"));
		os.close();	
		return verifier.verify(req.getSignature());
	}
	
	/**
	 * Validate Certificate
	 * 
	 * @param subjectCert	Certificate to validate
	 * @param issuerCert	Certificate of the issuer whose public key verifies the signature
	 * @return				true if the certificate's signature is valid
	 * @throws CertificateEncodingException 
	 * @throws IOException 
	 */
	private static boolean ValidateCertificate(X509Certificate subjectCert, X509Certificate issuerCert) throws CertificateEncodingException, IOException
	{
		// The algorithm comes from the subject certificate's outer signatureAlgorithm field. The
		// key is the raw BIT STRING content of the issuer's SubjectPublicKeyInfo.
		AlgorithmIdentifier signatureAlgorithm = Certificate.getInstance(ASN1Sequence.fromByteArray(subjectCert.getEncoded())).getSignatureAlgorithm();
		byte[] issuerPublicKeyData = Certificate.getInstance(ASN1Sequence.fromByteArray(issuerCert.getEncoded())).getTBSCertificate().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();		
		
		ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, signatureAlgorithm, issuerPublicKeyData);
		OutputStream os = verifier.getOutputStream();
		// getTBSCertificate returns the DER tbsCertificate, the exact bytes the signature covers.
		os.write(subjectCert.getTBSCertificate());
		os.close();
		return verifier.verify(subjectCert.getSignature());
	}
	
	/**
	 * Initialize communication with HSM (payShield9000)
	 *  @param pciCompliance	Support PCI-HSM compliance (must be TRUE in PCI HSM solutions!)
	 * @throws Exception
	 */
	private static void initHsm(boolean pciCompliance) throws Exception
	{
		// Initialize HSM object
		RealHsmBase realHSM = new RealHsmBase( new RealHsmPort[]{
				new RealHsmPort(System.getProperty("hsm.address", "10.35.1.100"), 1500, 4, 10000)
				}, pciCompliance, 0);
		PayShield9000CommandError.fill();
		// Gets the same compliance flag as the base layer.
		hsm = new PayShield9000Connector(realHSM, pciCompliance);

		// Check PCI-HSM compliance status
		PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
		// Printed only; a status that differs from the flag does not stop the run.
		System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));

		// Checking HSM by ECHO command
		Util.printArray(hsm.echo("HSM will be used for SAM personalization".getBytes()));
	}
}
