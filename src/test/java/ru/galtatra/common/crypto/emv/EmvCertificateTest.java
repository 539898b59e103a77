/*
 * Builds an EMV root certificate through the HSM, then a device CSR and a sub-certificate signed
 * with the root's private exponent. The checks cover the certificate hash and a raw RSA recovery
 * of the signed data. They also cover how the modulus remainder is appended, and that a wrong
 * modulus or a truncated CSR is refused.
 */
package ru.galtatra.common.crypto.emv;

import static org.testng.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.testng.annotations.Test;

import ru.galtatra.common.crypto.payshield9000.HsmStandInTestBase;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000RsaKey;

public class EmvCertificateTest extends HsmStandInTestBase {

	@Test
	public void rootSignsASubCertificateWithoutHash() throws Exception {
		EmvCertificateBuilder builder = new EmvCertificateBuilder(hsm, 3);
		// GregorianCalendar counts months from 0, so 4 is May, and the sub-certificate's expiry
		// reads 0530 as month then year.
		long expiry = new java.util.GregorianCalendar(2030, 4, 1).getTimeInMillis();
		EmvCertificateWithKey root = builder.createRootCertificate(0x12, expiry, 1, "ROOT000001", "MODEL1");
		EmvCertificate rootCert = root.getCertificate();
		assertEquals(rootCert.getHash(), MessageDigest.getInstance("SHA-1").digest(rootCert.getDataForHashing()));
		byte[] rootModulus = EmvUtils.extractPublicKeyModulus(root.getKey().PublicKey);
		assertEquals(rootCert.getPublicKeyModulus(), rootModulus);

		PayShield9000RsaKey device = hsm.GenerateRsaKey(IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 2048,
				IPayShield9000.PublicKeyEncodingRule.COMPLEMENT_OF_TWO, 3);
		byte[] csr = new EmvCsr("DEV0000002", "TERM02", EmvUtils.extractPublicKeyModulus(device.PublicKey)).getEncoded();
		EmvCsr parsed = EmvCsr.getInstance(csr);
		assertEquals(parsed.getDeviceSN(), "DEV0000002");
		assertEquals(parsed.getEncoded(), csr);

		EmvCertificate sub = builder.createSubCertificate(0x12, expiry, 0x0102, csr, root.getKey().PrivateExponent, rootModulus)
				.getCertificate();
		assertEquals(sub.getType(), EmvCertificate.Type.CAD);
		assertEquals(sub.getExpiryDate(), "0530");
		// the raw RSA public operation gives back the padded certificate data
		BigInteger recovered = new BigInteger(1, sub.getEncryptedData()).modPow(BigInteger.valueOf(3), new BigInteger(1, rootModulus));
		// The comparison starts at byte 1 of getCertData because the recovered number, turned back
		// into bytes, is expected to be 255 bytes long.
		assertEquals(recovered.toByteArray(), Arrays.copyOfRange(sub.getCertData(), 1, 256));
		assertEquals(EmvUtils.decryptNoHashRSASign(sub.getEncryptedData(), rootModulus, 3), sub.getCertDataForEncrypting());

		// With true, the 256 encrypted bytes are followed by the modulus bytes from 201 on: 55
		// bytes, matching 256 to 311. With false, the plain certificate data leads instead.
		byte[] withReminder = sub.getCertDataWithReminder(true);
		assertEquals(Arrays.copyOf(withReminder, 256), sub.getEncryptedData());
		assertEquals(Arrays.copyOfRange(withReminder, 256, 311), Arrays.copyOfRange(sub.getPublicKeyModulus(), 201, 256));
		assertEquals(Arrays.copyOf(sub.getCertDataWithReminder(false), 256), sub.getCertData());

		// checked against another key's modulus the signature fails
		assertThrows(Exception.class, () -> builder.createSubCertificate(0x12, expiry, 3, csr, root.getKey().PrivateExponent,
				EmvUtils.extractPublicKeyModulus(device.PublicKey)));
		// A CSR cut to 100 bytes must fail to parse.
		assertThrows(Exception.class, () -> EmvCsr.getInstance(Arrays.copyOf(csr, 100)));
	}
}
