/*
 * Exercises CertificateBuilder against the HSM held by the base class. A self-signed root signs a
 * certificate from a PKCS#10 request and two chained CRLs, and each result is re-parsed and
 * verified with the JDK's X.509 classes. Further tests cover an altered request, reversed issuer
 * and subject, a private key the HSM refuses, an unknown revocation code, positive serial numbers
 * and the factory that connects by host and port. CertificateBuilder keeps its HSM in the static
 * field hsm, so each test sets that field before calling getInstance. Clearing it lets getInstance
 * take the HSM passed in, as the first test checks with assertSame.
 */
package ru.galtatra.common.crypto.pkix;

import static org.testng.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.testng.annotations.Test;

import ru.galtatra.common.crypto.payshield9000.HsmStandInTestBase;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000ContentSigner;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class CertificateBuilderTest extends HsmStandInTestBase {
	/**
	 * Because DAY is a long, products such as 30 * DAY = 2,592,000,000 ms are computed in long
	 * arithmetic and do not overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Each call generates a fresh 1024-bit signature-only RSA key in the HSM and wraps its public
	 * key as rsaEncryption with NULL parameters. The HSM then signs the request with SHA-256 under
	 * that key's PrivateExponent.
	 */
	private PKCS10CertificationRequest request(String subject) throws Exception {
		PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 1024,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO);
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key.PublicKey);
		return new PKCS10CertificationRequestBuilder(new X500Name(subject), info)
				.build(new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_256, key.PrivateExponent));
	}

	/**
	 * Re-parses the DER encoding through the JDK certificate factory, so the JDK's own signature
	 * check and reason decoding are applied to the CRL.
	 */
	private static X509CRL jdkCrl(X509CRLHolder crl) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl.getEncoded()));
	}

	@Test
	public void rootIssuesACertificateAndRevocationLists() throws Exception {
		CertificateBuilder.hsm = null;
		CertificateBuilder builder = CertificateBuilder.getInstance(hsm);
		assertSame(CertificateBuilder.hsm, hsm);
		Date now = new Date();
		// The root is valid for 30 days and carries one CRL distribution point URL.
		X509CertificateWithKey root = builder.createSelfSignedCertificate(new X500Name("CN=Test Root,O=Sample Org"), now,
				new Date(now.getTime() + 30 * DAY), Arrays.asList("http://crl.sample.example/root.crl"));
		// Verifying the root with its own public key proves it is self-signed.
		X509Certificate rootCert = CertificateBuilder.parseCertificate(root.cert.getEncoded());
		rootCert.verify(rootCert.getPublicKey());
		// The JDK returns Integer.MAX_VALUE for a CA certificate whose basic constraints set no
		// path length limit.
		assertEquals(rootCert.getBasicConstraints(), Integer.MAX_VALUE);
		assertEquals(Util.KeyUsageToInt(KeyUsage.fromExtensions(root.cert.getExtensions())),
				KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature);
		assertNotNull(rootCert.getExtensionValue("2.5.29.31"));

		// The request goes through its DER encoding and back, so parseCertificationRequest is
		// exercised too.
		PKCS10CertificationRequest req = CertificateBuilder.parseCertificationRequest(request("CN=Sub CA").getEncoded());
		assertTrue(CertificateBuilder.validateCertificationRequest(req));
		X509Certificate sub = builder.createCertificate(req, now, new Date(now.getTime() + DAY), rootCert, root.key.PrivateExponent);
		sub.verify(rootCert.getPublicKey());
		assertEquals(sub.getIssuerX500Principal(), rootCert.getSubjectX500Principal());
		assertTrue(CertificateBuilder.validateCertificate(sub, rootCert));
		// validateCertificate is called both with JDK certificates and with Bouncy Castle holders.
		assertTrue(CertificateBuilder.validateCertificate(new X509CertificateHolder(sub.getEncoded()), root.cert));

		List<CrlEntryParams> entries = new ArrayList<>();
		// One entry per RevocationReason, each revoked a day ago. The serial is 0x10 plus the
		// reason code in two hex digits, so code 1 gives "11", which the lookup below reads as
		// 0x11.
		for (RevocationReason reason : RevocationReason.values()) {
			entries.add(new CrlEntryParams(String.format("%02X", 0x10 + reason.toInt()), now.getTime() - DAY, reason));
		}
		// The first CRL holds the first two entries and has no predecessor.
		X509CRLHolder first = builder.createCrl(rootCert, root.key.PrivateExponent, now, new Date(now.getTime() + DAY),
				entries.subList(0, 2), null);
		jdkCrl(first).verify(rootCert.getPublicKey());
		// Passing the first CRL as predecessor carries its two entries over, so the second CRL
		// lists every entry, as the size check shows.
		X509CRLHolder second = builder.createCrl(rootCert, root.key.PrivateExponent, now, new Date(now.getTime() + DAY),
				entries.subList(2, entries.size()), first);
		X509CRL crl = jdkCrl(second);
		crl.verify(rootCert.getPublicKey());
		assertEquals(crl.getRevokedCertificates().size(), entries.size());
		// Serial 0x11 is 0x10 plus code 1, which the JDK decodes as KEY_COMPROMISE.
		X509CRLEntry keyCompromise = crl.getRevokedCertificate(BigInteger.valueOf(0x11));
		assertEquals(keyCompromise.getRevocationReason(), java.security.cert.CRLReason.KEY_COMPROMISE);
	}

	@Test
	public void changedRequestsWrongIssuersAndUnknownReasonsAreRefused() throws Exception {
		CertificateBuilder.hsm = null;
		CertificateBuilder builder = CertificateBuilder.getInstance(hsm);
		Date now = new Date();
		// An empty list gives a root with no CRL distribution points.
		X509CertificateWithKey root = builder.createSelfSignedCertificate(new X500Name("CN=Other Root"), now,
				new Date(now.getTime() + DAY), Collections.emptyList());
		X509Certificate rootCert = CertificateBuilder.parseCertificate(root.cert.getEncoded());

		byte[] encoded = request("CN=Changed").getEncoded();
		// Flipping the low bit of the third byte from the end changes the signature BIT STRING,
		// which closes the DER request. The request still parses, but its signature no longer
		// matches.
		encoded[encoded.length - 3] ^= 1;
		PKCS10CertificationRequest changed = CertificateBuilder.parseCertificationRequest(encoded);
		assertFalse(CertificateBuilder.validateCertificationRequest(changed));
		// createCertificate refuses the altered request with CertificateException; the equal
		// validity dates play no part in this.
		assertThrows(java.security.cert.CertificateException.class,
				() -> builder.createCertificate(changed, now, now, rootCert, root.key.PrivateExponent));

		X509Certificate sub = builder.createCertificate(request("CN=Sub"), now, new Date(now.getTime() + DAY), rootCert,
				root.key.PrivateExponent);
		// Swapping the roles fails, since the root was not signed with the key of sub.
		assertFalse(CertificateBuilder.validateCertificate(rootCert, sub));
		// a private key the HSM refuses signs nothing
		assertThrows(RuntimeOperatorException.class, () -> builder.createCertificate(request("CN=Unsigned"), now,
				new Date(now.getTime() + DAY), rootCert, new byte[] {1, 2, 3}));

		Exception e = expectThrows(Exception.class, () -> RevocationReason.fromCode(7));
		assertEquals(e.getMessage(), "Invalid certificate revocation reason provided");
	}

	@Test
	public void serialNumbersArePositiveWhateverTheTopBitOfTheRandom() throws Exception {
		// the HSM as the builder sees it, with the top bit of each random set
		CertificateBuilder.hsm = (IPayShield9000) Proxy.newProxyInstance(IPayShield9000.class.getClassLoader(),
				new Class<?>[] {IPayShield9000.class}, (proxy, method, args) -> {
					// Every call is forwarded unchanged to the real HSM; only the array returned
					// by generateRandom is altered afterwards.
					Object result = method.invoke(hsm, args);
					// With the top bit set, the random bytes read as a signed big-endian number
					// would be negative; for example 0x80 0x01 gives -32767. The assertion below
					// therefore requires the builder to turn such bytes into a positive serial.
					if (method.getName().equals("generateRandom")) {
						((byte[]) result)[0] |= (byte) 0x80;
					}
					return result;
				});
		Date now = new Date();
		X509CertificateWithKey root = CertificateBuilder.getInstance(hsm).createSelfSignedCertificate(new X500Name("CN=Serial"), now,
				new Date(now.getTime() + DAY), Collections.emptyList());
		assertEquals(root.cert.getSerialNumber().signum(), 1);
	}

	@Test
	public void deprecatedFactoryConnectsByAddress() throws Exception {
		// Connects over TCP to the port on which the base class's HSM listens; a 4-byte random
		// below confirms the link works.
		CertificateBuilder.getInstance("127.0.0.1", standIn.getPort(), 0);
		assertEquals(CertificateBuilder.hsm.generateRandom(4).length, 4);
		int closedPort;
		// Binding port 0 lets the system pick a free port, and closing the socket at once leaves a
		// port with no listener, so the connection attempt below fails.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The connection failure reaches the caller as an exception whose message begins with this
		// text.
		Exception e = expectThrows(Exception.class, () -> CertificateBuilder.getInstance("127.0.0.1", closedPort, 0));
		assertTrue(e.getMessage().startsWith("Probably unable to connect to HSM"), e.getMessage());
	}
}
