/*
 * Tests KeyInjectionSmartcardAPI on a fresh card in reader 1, first with plain commands and then
 * over a secure channel keyed through the HSM. Both tests walk the applet status from INSTALLED
 * through PERSONALIZED to INITIALIZED. They then read the RSA key the applet generated and check
 * its signatures with the JDK. Refused or unsupported commands are expected to surface as
 * SmartCardReaderException messages ending in the card's status word.
 */
package ru.galtatra.common.kis;

import static org.testng.Assert.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.HsmStandInTestBase;
import ru.galtatra.common.kis.perso.PersoKeysProvider;
import ru.galtatra.common.smartcard.globalplatform.GlobalPlatformTest;
import ru.galtatra.common.smartcard.globalplatform.SecureChannelWithPayShield9000;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;
import standin.SimulatedReaders;

public class KeyInjectionTest extends HsmStandInTestBase {
	/**
	 * 30 bytes long, so the applet pads it to 32 before hashing.
	 */
	private static final byte[] DATA = "serial number of the POS, 30 b".getBytes();

	private SmartCardReader reader;

	/**
	 * Runs before each test, so every test starts on a card whose applet is INSTALLED and has no
	 * key, already powered on.
	 */
	@BeforeMethod
	public void insertNewCard() throws Exception {
		SimulatedReaders.insertNewCards();
		reader = new SmartCardReader(SmartCardReader.GetReadersList()[1]);
		reader.PowerOn();
	}

	/** The applet signs the SHA-1 of the data zero-padded to whole blocks of 8, with PKCS#1 type 1 padding. */
	private static void assertSignature(KeyInjectionSmartcardAPI.RsaKey key, byte[] signature) throws Exception {
		// The modulus and exponent bytes are read as signed big-endian numbers, so the modulus
		// needs its leading zero byte to stay positive.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(key.modulus), new BigInteger(key.publicExponent)));
		// Decrypting with the public key strips the type 1 padding. The result is compared with
		// the bare 20-byte SHA-1, with no DigestInfo around it.
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, publicKey);
		// (30 + 7) / 8 * 8 = 32, so two zero bytes are appended to the 30 bytes of DATA.
		byte[] padded = Arrays.copyOf(DATA, (DATA.length + 7) / 8 * 8);
		assertEquals(rsa.doFinal(signature), MessageDigest.getInstance("SHA-1").digest(padded));
	}

	/**
	 * Runs the call and fails the test unless it throws SmartCardReaderException. The exception is
	 * returned so its status word can be checked.
	 */
	private static SmartCardReaderException failure(ThrowingRunnable call) {
		return expectThrows(SmartCardReaderException.class, call::run);
	}

	/**
	 * Lets method references to API calls that throw checked exceptions be passed to failure.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void appletGeneratesItsKeyAndSignsInAPlainSession() throws Exception {
		KeyInjectionSmartcardAPI kis = new KeyInjectionSmartcardAPI(reader);
		// Bytes 4 to 19 of the FCI returned by SELECT hold the 16-byte applet AID.
		byte[] fci = kis.Select();
		assertEquals(Arrays.copyOfRange(fci, 4, 20), SimulatedReaders.KEY_INJECTION_APPLET_AID);
		assertEquals(kis.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_INSTALLED);
		// Key generation is refused with 6500 while the applet is only INSTALLED.
		assertTrue(failure(kis::GenerateRsaKey).getMessage().endsWith("(SW = 6500)"));

		kis.SetStatus(Common.APP_STATUS_PERSONALIZED);
		assertEquals(kis.GenerateRsaKey(), 6);
		kis.SetStatus(Common.APP_STATUS_INITIALIZED);
		assertEquals(kis.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_INITIALIZED);

		KeyInjectionSmartcardAPI.RsaKey key = kis.GetRsaKey();
		// 257 bytes is a leading zero in front of the 2048-bit modulus.
		assertEquals(key.modulus.length, 257);
		assertEquals(new BigInteger(key.modulus).bitLength(), 2048);
		assertSignature(key, kis.generateRSASignature(DATA));
		// Signing a second time with the same key still verifies.
		assertSignature(key, kis.generateRSASignature(DATA));

		// DGI 0101 with length 06 and six value bytes is accepted. The next one declares length 05
		// but gives only four bytes, and is refused with 6A80.
		kis.StoreData(true, (byte) 0, Util.hexStringToByteArray("010106400000123456"));
		assertTrue(failure(() -> kis.StoreData(true, (byte) 0, Util.hexStringToByteArray("01010540000012")))
				.getMessage().endsWith("(SW = 6A80)"));
		// calls that this version of the applet does not implement
		assertTrue(failure(kis::generateSessionRsaKey).getMessage().endsWith("(SW = 6B00)"));
		assertTrue(failure(() -> kis.VerifyPin(Common.PIN_GROUP_INIT, new byte[] {1, 2, 3, 4})).getMessage().endsWith("(SW = 6D00)"));
		assertTrue(failure(() -> kis.generateCertRequest(DATA)).getMessage().endsWith("(SW = 6D00)"));
	}

	@Test
	public void appletCommandsAreMacedOverTheHsmSecureChannel() throws Exception {
		PersoKeysProvider keys = new PersoKeysProvider(hsm, GlobalPlatformTest.KEK, null, (byte) 2,
				GlobalPlatformTest.CK_ENC, GlobalPlatformTest.CK_MAC, GlobalPlatformTest.CK_DEK, (byte) 1, null, null, null);
		SecureChannelWithPayShield9000 channel = new SecureChannelWithPayShield9000(hsm, keys);
		KeyInjectionSmartcardAPI kis = new KeyInjectionSmartcardAPI(reader, channel);
		// The empty AID selects the card's default application, from which Init reads the card
		// data. Only then is the applet selected and the channel opened with C-MAC.
		kis.Select(new byte[0]);
		kis.Init();
		kis.Select();
		kis.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		kis.SetStatus(Common.APP_STATUS_PERSONALIZED);
		assertEquals(kis.GenerateRsaKey(), 6);
		kis.SetStatus(Common.APP_STATUS_INITIALIZED);
		assertEquals(kis.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_INITIALIZED);
		KeyInjectionSmartcardAPI.RsaKey key = kis.GetRsaKey();
		assertSignature(key, kis.generateRSASignature(DATA));
		PersoDataGroup pan = new PersoDataGroup(Common.DGI_PAN, PersoDataGroup.DataType.DG_CLEAR_DATA);
		pan.Data = Util.hexStringToByteArray("400000123456");
		kis.StoreData(new PersoDataGroup[] {pan});
		// Over this channel, once the PAN is stored, a move back to PERSONALIZED is refused with
		// 6985.
		assertTrue(failure(() -> kis.SetStatus(Common.APP_STATUS_PERSONALIZED)).getMessage().endsWith("(SW = 6985)"));

		// A new session is opened, so the command prepared below is the first one after
		// authentication.
		kis.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		byte[] command = channel.PrepareCommand(new byte[] {Common.CLA_PLAIN, Common.INS_GET_STATUS, 0, 0});
		// Changing one bit of the last byte of the prepared command makes the card reject it with
		// 6982.
		command[command.length - 1] ^= 1;
		// Sent straight through the reader, bypassing the API, so the status word comes back as
		// data instead of as an exception.
		SmartCardReader.CardResponse response = reader.Apdu(command);
		assertEquals(Util.byteArrayToHexString(new byte[] {response.sw1, response.sw2}), "6982");
	}
}
