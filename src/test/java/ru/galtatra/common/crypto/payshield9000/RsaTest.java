/*
 * Generates RSA keys through the connector and checks the signatures with the JDK and with the
 * HSM's own validation. It also checks LMK to LMK translation of both key halves.
 * PayShield9000ContentSigner and PayShield9000ContentVerifier are run over the same keys.
 */
package ru.galtatra.common.crypto.payshield9000;

import static org.testng.Assert.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.testng.annotations.Test;

import ru.galtatra.common.Util;

public class RsaTest extends HsmStandInTestBase {

	/**
	 * The public key is a DER PKCS#1 RSAPublicKey sequence, and its modulus and exponent are
	 * rebuilt into a JDK PublicKey.
	 */
	private static PublicKey publicKey(byte[] der) throws Exception {
		RSAPublicKey key = RSAPublicKey.getInstance(ASN1Sequence.getInstance(der));
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
	}

	@Test
	public void generatedKeySignsAndTheSignatureValidates() throws Exception {
		// The trailing 3 is expected back as the public exponent.
		PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.BOTH_SIGNATURE_AND_KEY_MANAGEMENT, 1024,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
		assertEquals(publicKey(key.PublicKey).getEncoded().length > 0, true);
		assertEquals(((java.security.interfaces.RSAPublicKey) publicKey(key.PublicKey)).getPublicExponent(), BigInteger.valueOf(3));

		byte[] data = "data to sign".getBytes();
		byte[] signature = hsm.RsaSignatureCalculate(data, key.PrivateExponent, IPayShield9000.HashAlgorithm.SHA_256);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(publicKey(key.PublicKey));
		jdk.update(data);
		// A JDK SHA256withRSA verify accepts the HSM signature, so it is PKCS#1 v1.5 over a
		// SHA-256 DigestInfo.
		assertTrue(jdk.verify(signature));
		hsm.RsaSignatureValidate(data, signature, key.PublicKey, IPayShield9000.HashAlgorithm.SHA_256);

		// One flipped bit makes HSM validation throw with a message about signature verification
		// failure.
		signature[5] ^= 1;
		PayShield9000Exception e = expectThrows(PayShield9000Exception.class,
				() -> hsm.RsaSignatureValidate(data, signature, key.PublicKey, IPayShield9000.HashAlgorithm.SHA_256));
		assertTrue(e.getMessage().contains("Signature verification failure"), e.getMessage());

		String privateKey = Util.byteArrayToHexString(key.PrivateExponent);
		// Translating between LMKs is expected to return the same hex strings here.
		assertEquals(hsm.translatePrivateRsaKeyFromLmkToLmk(privateKey), privateKey);
		String publicKey = Util.byteArrayToHexString(key.PublicKey);
		assertEquals(hsm.translatePublicRsaKeyFromLmkToLmk(publicKey), publicKey);
	}

	@Test
	public void contentSignerAndVerifierWorkOverTheHsm() throws Exception {
		PayShield9000RsaKey key = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 1024,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO);
		PayShield9000ContentSigner signer = new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_1, key.PrivateExponent);
		signer.getOutputStream().write("content".getBytes());
		byte[] signature = signer.getSignature();

		PayShield9000ContentVerifier verifier = new PayShield9000ContentVerifier(hsm, signer.getAlgorithmIdentifier(), key.PublicKey);
		verifier.getOutputStream().write("content".getBytes());
		assertTrue(verifier.verify(signature));
		// A verifier set for SHA256withRSA must reject a signature made with SHA-1 over the same
		// content.
		PayShield9000ContentVerifier other = new PayShield9000ContentVerifier(hsm, "SHA256withRSA", key.PublicKey);
		other.getOutputStream().write("content".getBytes());
		assertFalse(other.verify(signature));

		// A signer for SHA-512 is refused with SecurityException.
		assertThrows(SecurityException.class,
				() -> new PayShield9000ContentSigner(hsm, IPayShield9000.HashAlgorithm.SHA_512, key.PrivateExponent));
	}
}
