/*
 * Checks the connector's echo, compliance status, diagnostics and print format calls. It also
 * checks the message built from an HSM error code, and that generateRandom returns the asked
 * length with differing output.
 */
package ru.galtatra.common.crypto.payshield9000;

import static org.testng.Assert.*;

import org.testng.annotations.Test;

public class HsmLinkTest extends HsmStandInTestBase {

	@Test
	public void linkAnswersEchoDiagnosticsAndCompliance() throws Exception {
		assertEquals(hsm.echo("ping".getBytes()), "ping".getBytes());
		assertEquals(hsm.RetrievePciHsmComplianceStatus(),
				IPayShield9000.PciHsmComplianceStatus.PCI_NSM_COMPLIANCE__NO_INCLUDING_KEY_SEPARATION);
		assertFalse(((PayShield9000Connector) hsm).performDiagnostic(0).isEmpty());
		hsm.SetPrintFormat(">L^0");
	}

	@Test
	public void hsmErrorCodeEndsInExceptionWithTheTableText() {
		// A 100-bit RSA key is refused, and the message joins the returned code 04 with its text
		// from the error table.
		PayShield9000Exception e = expectThrows(PayShield9000Exception.class, () -> hsm.GenerateRsaKey(
				IPayShield9000.RsaKeyUsage.SIGNATURE_ONLY, 100, IPayShield9000.PublicKeyEncodingRule.UNSIGNED));
		assertEquals(e.getMessage(), "HSM returns error (code = 04; message = Key Length error)");
	}

	@Test
	public void randomBytesHaveTheLengthAskedAndDiffer() throws Exception {
		byte[] first = hsm.generateRandom(16);
		assertEquals(first.length, 16);
		assertNotEquals(hsm.generateRandom(16), first);
	}
}
