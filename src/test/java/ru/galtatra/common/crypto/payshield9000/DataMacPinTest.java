/*
 * Runs data encryption, MAC and PIN commands through the connector and checks them against local
 * DESede computations, using DesKeysTest.ecb on keys under LMK. It covers every CipherMode with
 * forced and with no padding, re-encryption from DEK to ZEK, and DUKPT with a KSN. It also covers
 * MACs with x919 set and cleared, and PIN blocks translated between formats. The last tests check
 * the inputs the connector refuses.
 */
package ru.galtatra.common.crypto.payshield9000;

import static org.testng.Assert.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.testng.annotations.Test;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.CipherMode;
import ru.galtatra.common.crypto.KSN;
import ru.galtatra.common.crypto.PaddingMode;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.PinBlockFormat;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyLength;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyType;

public class DataMacPinTest extends HsmStandInTestBase {
	private static final String PAN = "4012345678909";
	/**
	 * The 12 PAN digits to the left of the check digit, as ISO format 0 uses them.
	 */
	private static final String PAN12 = "401234567890";

	private String key(KeyType type) throws Exception {
		return hsm.GenerateKey(type, KeyLength.DOUBLE).KeyUnderLMK;
	}

	/** The PIN in an ISO format 0 block encrypted under the clear key. */
	private static String iso0Pin(String key, byte[] block) throws Exception {
		// Decrypts the block and XORs it with 0000 plus the 12 PAN digits. The second hex digit of
		// the result is the PIN length, so 041234FF… gives 1234.
		byte[] clear = Util.XOR(DesKeysTest.ecb(Cipher.DECRYPT_MODE, key, block), Util.hexStringToByteArray("0000" + PAN12));
		String hex = Util.byteArrayToHexString(clear);
		return hex.substring(2, 2 + Character.digit(hex.charAt(1), 16));
	}

	@Test
	public void dataEncryptsAndDecryptsInEachModeAndRecrypts() throws Exception {
		String dek = key(KeyType.DEK);
		byte[] data = "sixteen byte msg plus a tail".getBytes();
		// The text is 28 bytes; the first 24 are kept, a multiple of the 8-byte DES block, so they
		// can be sent with no padding.
		byte[] aligned = java.util.Arrays.copyOf(data, 24);
		for (CipherMode mode : CipherMode.values()) {
			byte[] cipher = hsm.encrypt(data, PaddingMode.MODE_FORCE_PADDING, mode, KeyType.DEK, dek);
			assertEquals(hsm.decrypt(cipher, PaddingMode.MODE_FORCE_PADDING, mode, KeyType.DEK, dek), data, mode.name());
			cipher = hsm.encrypt(aligned, PaddingMode.MODE_NO_PADDING, mode, KeyType.DEK, dek);
			assertEquals(hsm.decrypt(cipher, PaddingMode.MODE_NO_PADDING, mode, KeyType.DEK, dek), aligned, mode.name());
		}
		// CBC with the zero IV the connector sends
		Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
		// The double-length key becomes 24 bytes for the JDK by repeating its first 16 hex digits,
		// and the IV is eight zero bytes.
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Util.hexStringToByteArray(dek + dek.substring(0, 16)), "DESede"),
				new IvParameterSpec(new byte[8]));
		// The 24 aligned bytes need no padding, so the HSM result must equal unpadded CBC.
		assertEquals(hsm.encrypt(aligned, PaddingMode.MODE_PADDING_IF_NEEDED, CipherMode.MODE_CBC, KeyType.DEK, dek), cbc.doFinal(aligned));

		String zek = key(KeyType.ZEK);
		byte[] underDek = hsm.encrypt(aligned, PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, KeyType.DEK, dek);
		// ECB ciphertext under the DEK becomes CBC ciphertext under the ZEK, and it must equal
		// encrypting the aligned data under the ZEK directly.
		byte[] underZek = hsm.recrypt(underDek, CipherMode.MODE_ECB, KeyType.DEK, dek, CipherMode.MODE_CBC, KeyType.ZEK, zek);
		assertEquals(underZek, hsm.encrypt(aligned, PaddingMode.MODE_NO_PADDING, CipherMode.MODE_CBC, KeyType.ZEK, zek));

		String ksn = new KSN(0x987654, 0x1A, 3).FullKSN();
		// Encrypt and decrypt use the same BDK and KSN, so both derive the same key and the data
		// round-trips.
		byte[] dukpt = hsm.encrypt(data, PaddingMode.MODE_FORCE_PADDING, CipherMode.MODE_CBC, KeyType.BDK_TYPE_1, DesKeysTest.BDK, ksn);
		assertEquals(hsm.decrypt(dukpt, PaddingMode.MODE_FORCE_PADDING, CipherMode.MODE_CBC, KeyType.BDK_TYPE_1, DesKeysTest.BDK, ksn), data);
	}

	@Test
	public void dataArgumentsAreCheckedBeforeSending() throws Exception {
		String dek = key(KeyType.DEK);
		// Nine bytes are not a multiple of 8, and no padding is allowed, so both directions are
		// refused.
		assertThrows(PayShield9000Exception.class,
				() -> hsm.encrypt(new byte[9], PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, KeyType.DEK, dek));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.decrypt(new byte[9], PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, KeyType.DEK, dek));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.decrypt(new byte[8], PaddingMode.MODE_PADDING_IF_NEEDED, CipherMode.MODE_ECB, KeyType.DEK, dek));
		// A BDK call with the four-character KSN "FFFF" is refused, and a ZPK is not accepted for
		// data encryption.
		assertThrows(PayShield9000Exception.class,
				() -> hsm.encrypt(new byte[8], PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, KeyType.BDK_TYPE_1, dek, "FFFF"));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.encrypt(new byte[8], PaddingMode.MODE_NO_PADDING, CipherMode.MODE_ECB, KeyType.ZPK, dek));
	}

	@Test
	public void macVerifiesAndAChangedByteFails() throws Exception {
		String tak = key(KeyType.TAK);
		byte[] data = new byte[100];
		for (boolean x919 : new boolean[] {true, false}) {
			// Each pass makes an 8-byte MAC, verifies it, then flips one bit of byte 7 so
			// verification fails. The flip is kept, so the second pass works on already changed
			// data.
			byte[] mac = hsm.calculateMac(x919, KeyType.TAK, tak, data);
			assertEquals(mac.length, 8);
			assertTrue(hsm.VerifyMac(x919, KeyType.TAK, tak, data, mac));
			data[7] ^= 1;
			assertFalse(hsm.VerifyMac(x919, KeyType.TAK, tak, data, mac));
		}
		// The two MAC variants must give different MACs for the same key and data.
		assertNotEquals(hsm.calculateMac(true, KeyType.TAK, tak, data), hsm.calculateMac(false, KeyType.TAK, tak, data));
	}

	@Test
	public void pinGoesThroughEveryStepUnchanged() throws Exception {
		byte[] pinUnderLmk = hsm.GenerateRandomPin(PAN12);
		// Four digits are expected back, and the later checks compare them with the PIN taken from
		// each decrypted block.
		assertTrue(new String(pinUnderLmk).matches("[0-9]{4}"));
		hsm.PrintPin(PAN12, pinUnderLmk, new String[] {"Name", "Address"});
		assertEquals(new String(hsm.EncryptClearPin(PAN12, "1234")), "1234");

		String tpk = key(KeyType.TPK);
		String zpk = key(KeyType.ZPK);
		byte[] block = Util.hexStringToByteArray(new String(
				hsm.TranslatePin2EncryptedPinBlock(PAN12, pinUnderLmk, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk)));
		assertEquals(iso0Pin(tpk, block), new String(pinUnderLmk));

		byte[] underZpk = hsm.recryptPin(block, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, PAN, PinBlockFormat.PIN_FORMAT__X9_8_0, zpk);
		assertEquals(iso0Pin(zpk, underZpk), new String(pinUnderLmk));
		// Going to ISO format 3 under the ZPK and back to format 0 under the TPK must keep the
		// PIN.
		byte[] iso3 = hsm.recryptPin(block, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, PAN, PinBlockFormat.PIN_FORMAT__ISO_9564_3, zpk);
		byte[] back = hsm.recryptPin(iso3, PinBlockFormat.PIN_FORMAT__ISO_9564_3, zpk, PAN, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk);
		assertEquals(iso0Pin(tpk, back), new String(pinUnderLmk));

		// ANSI X9.24 test vector: PIN 1234 under the DUKPT key of KSN FFFF9876543210E00001
		KSN ksn = new KSN("FFFF9876543210E00001");
		// The full 13-digit PAN is passed, while the helper XORs with the 12 digits of PAN12.
		byte[] dukpt = hsm.recryptPinDUKPT(Util.hexStringToByteArray("1B7C62BCCF603F6E"), DesKeysTest.BDK, ksn.FullKSN(), PAN, zpk);
		assertEquals(iso0Pin(zpk, dukpt), "1234");
	}

	@Test
	public void pinBlocksThatCantBeParsedOrBadArgumentsAreRefused() throws Exception {
		String tpk = key(KeyType.TPK);
		String zpk = key(KeyType.ZPK);
		byte[] garbage = Util.hexStringToByteArray("63A36C53E6E07B11");
		// same format: re-encrypted without judging its contents
		assertEquals(hsm.recryptPin(garbage, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, PAN, PinBlockFormat.PIN_FORMAT__X9_8_0, zpk).length, 8);
		// When the output format differs, the block must be decoded, and these bytes fail with a
		// message containing code = 20.
		PayShield9000Exception e = expectThrows(PayShield9000Exception.class, () -> hsm.recryptPin(garbage,
				PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, PAN, PinBlockFormat.PIN_FORMAT__ISO_9564_1, zpk));
		assertTrue(e.getMessage().contains("code = 20"), e.getMessage());

		// A 7-byte block is refused. So are EMV_96 as input format, a 5-digit PAN, the 13-digit
		// PAN for GenerateRandomPin and TranslatePin2EncryptedPinBlock, and the PIN 123456.
		assertThrows(PayShield9000Exception.class, () -> hsm.recryptPin(new byte[7], PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, PAN,
				PinBlockFormat.PIN_FORMAT__X9_8_0, zpk));
		assertThrows(PayShield9000Exception.class, () -> hsm.recryptPin(garbage, PinBlockFormat.PIN_FORMAT__EMV_96, tpk, PAN,
				PinBlockFormat.PIN_FORMAT__X9_8_0, zpk));
		assertThrows(PayShield9000Exception.class, () -> hsm.recryptPin(garbage, PinBlockFormat.PIN_FORMAT__X9_8_0, tpk, "12345",
				PinBlockFormat.PIN_FORMAT__ISO_9564_1, zpk));
		assertThrows(PayShield9000Exception.class, () -> hsm.GenerateRandomPin(PAN));
		assertThrows(PayShield9000Exception.class, () -> hsm.EncryptClearPin(PAN12, "123456"));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.TranslatePin2EncryptedPinBlock(PAN, "1234".getBytes(), PinBlockFormat.PIN_FORMAT__X9_8_0, zpk));
	}
}
