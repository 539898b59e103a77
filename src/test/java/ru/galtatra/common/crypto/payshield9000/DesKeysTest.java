/*
 * Exercises DES key management through the connector. It covers making keys from components,
 * export and import under a ZMK in X9.17, variant and TR-31 formats, IPEK derivation from a BDK
 * and KSN, and LMK to LMK translation. Results are checked locally: kcv encrypts eight zero bytes,
 * and tr31Key opens a TR-31 block to compare the key it wraps.
 */
package ru.galtatra.common.crypto.payshield9000;

import static org.testng.Assert.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.testng.annotations.Test;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000.LmkTranslationMode;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.ExportFormat;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyLength;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Key.KeyType;

public class DesKeysTest extends HsmStandInTestBase {
	/** ANSI X9.24 test BDK and the IPEK of KSN FFFF9876543210E00000 under it (the _vendor files hold them). */
	static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
	static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";

	/** The stand-in's LMK is the identity, so a key under LMK is the clear key. */
	public static byte[] ecb(int mode, String clearKey, byte[] data) throws Exception {
		// A 32-digit double-length key becomes K1 K2 K1 by appending its first 16 digits. Other
		// lengths, such as a 48-digit triple-length key, are used as they are.
		byte[] k = Util.hexStringToByteArray(clearKey.length() == 32 ? clearKey + clearKey.substring(0, 16) : clearKey);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	static String kcv(String clearKey) throws Exception {
		// Encrypts one zero block and keeps the first 6 hex digits as the check value.
		return Util.byteArrayToHexString(ecb(Cipher.ENCRYPT_MODE, clearKey, new byte[8])).substring(0, 6);
	}

	@Test
	public void componentsGenerateAndFormAKey() throws Exception {
		PayShield9000Key first = hsm.GenerateComponent(KeyType.ZMK, KeyLength.DOUBLE);
		PayShield9000Key second = hsm.GenerateComponent(KeyType.ZMK, KeyLength.DOUBLE, 2, 3);
		PayShield9000Key third = hsm.GenerateComponent(KeyType.ZMK, KeyLength.TRIPLE, ">L^P^T", null);
		assertEquals(first.KCV, kcv(first.KeyUnderLMK));
		assertEquals(third.KeyUnderLMK.length(), 48);
		// Components are expected to have odd parity in every byte.
		assertTrue(Util.isOddParity(Util.hexStringToByteArray(second.KeyUnderLMK)));

		PayShield9000Key zmk = hsm.CreateKeyFromComponents(KeyType.ZMK, new String[] {first.KeyUnderLMK, second.KeyUnderLMK});
		String xor = Util.byteArrayToHexString(Util.XOR(Util.hexStringToByteArray(first.KeyUnderLMK),
				Util.hexStringToByteArray(second.KeyUnderLMK)));
		// Two components must combine into their XOR, with the check value of that XOR.
		assertEquals(zmk.KeyUnderLMK, xor);
		assertEquals(zmk.KCV, kcv(xor));

		// One component alone, or a double-length and a triple-length component together, are
		// refused.
		assertThrows(PayShield9000Exception.class, () -> hsm.CreateKeyFromComponents(KeyType.ZMK, new String[] {first.KeyUnderLMK}));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.CreateKeyFromComponents(KeyType.ZMK, new String[] {first.KeyUnderLMK, third.KeyUnderLMK}));
	}

	@Test
	public void keysExportUnderAZmkAndImportBack() throws Exception {
		String zmk = hsm.GenerateKey(KeyType.ZMK, KeyLength.DOUBLE).KeyUnderLMK;
		PayShield9000Key zpk = hsm.GenerateKey(KeyType.ZPK, KeyLength.DOUBLE, KeyType.ZMK, zmk, ExportFormat.X9_17);
		assertEquals(zpk.KCV, kcv(zpk.KeyUnderLMK));
		// In X9.17 format the exported key is the key under LMK encrypted in ECB under the ZMK.
		assertEquals(Util.hexStringToByteArray(zpk.KeyUnderEXP),
				ecb(Cipher.ENCRYPT_MODE, zmk, Util.hexStringToByteArray(zpk.KeyUnderLMK)));

		PayShield9000Key imported = hsm.ImportKey(KeyType.ZPK, zpk.KeyUnderEXP, ExportFormat.X9_17, zmk);
		assertEquals(imported.KeyUnderLMK, zpk.KeyUnderLMK);
		assertEquals(imported.KCV, zpk.KCV);

		// Exported as a TPK under a TMK in variant format and imported back as a ZMK, the key
		// keeps its check value.
		PayShield9000Key exported = hsm.ExportKey(KeyType.TPK, zpk.KeyUnderLMK, KeyType.TMK, zmk, ExportFormat.THALES_VARIANT, 1);
		assertEquals(exported.KCV, zpk.KCV);
		assertEquals(hsm.ImportKey(KeyType.ZMK, exported.KeyUnderEXP, ExportFormat.THALES_VARIANT, zmk).KCV, zpk.KCV);

		// the connector's own checks before anything is sent
		assertThrows(PayShield9000Exception.class,
				() -> hsm.GenerateKey(KeyType.ZPK, KeyLength.DOUBLE, KeyType.ZMK, null, ExportFormat.X9_17));
		// A ZMK key with export format NONE is refused, and so is a TAK as the exporting key type.
		assertThrows(PayShield9000Exception.class,
				() -> hsm.GenerateKey(KeyType.ZPK, KeyLength.DOUBLE, KeyType.ZMK, zmk, ExportFormat.NONE));
		assertThrows(PayShield9000Exception.class,
				() -> hsm.GenerateKey(KeyType.ZPK, KeyLength.DOUBLE, KeyType.TAK, zmk, ExportFormat.X9_17));
	}

	/** The clear key in a TR-31 version A block: CBC under the KBPK variant 45 with the first 8 header bytes as IV. */
	private static String tr31Key(String kbpk, String block) throws Exception {
		// Characters 1 to 4 of the header give the whole block's length, which must match.
		assertEquals(Integer.parseInt(block.substring(1, 5)), block.length());
		byte[] k = Util.hexStringToByteArray(kbpk + kbpk.substring(0, 16));
		for (int i = 0; i < k.length; i++) {
			k[i] ^= 0x45;
		}
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(block.substring(0, 8).getBytes()));
		// The encrypted part runs from character 16 to 8 characters before the end; those last 8
		// are the MAC and are not decrypted.
		byte[] data = c.doFinal(Util.hexStringToByteArray(block.substring(16, block.length() - 8)));
		// The first two decrypted bytes give the key length in bits. For example, 0x0080 is 128
		// bits, so the next 16 bytes are the key.
		return Util.byteArrayToHexString(Arrays.copyOfRange(data, 2, 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) / 8));
	}

	@Test
	public void keysExportAsTr31Blocks() throws Exception {
		String zmk = hsm.GenerateKey(KeyType.ZMK, KeyLength.DOUBLE).KeyUnderLMK;
		PayShield9000Key zpk = hsm.GenerateKey(KeyType.ZPK, KeyLength.DOUBLE, KeyType.ZMK, zmk, ExportFormat.TR_31);
		assertEquals(tr31Key(zmk, zpk.KeyUnderEXP), zpk.KeyUnderLMK);
		assertEquals(zpk.KCV, kcv(zpk.KeyUnderLMK));

		PayShield9000Key exported = hsm.ExportKey(KeyType.ZPK, zpk.KeyUnderLMK, KeyType.ZMK, zmk, ExportFormat.TR_31, 1);
		assertEquals(tr31Key(zmk, exported.KeyUnderEXP), zpk.KeyUnderLMK);
		assertEquals(exported.KCV, zpk.KCV);
	}

	@Test
	public void ipekIsDerivedFromTheBdkAndKsn() throws Exception {
		PayShield9000Key ipek = hsm.GenerateKey(KeyType.IPEK, KeyLength.DOUBLE, KeyType.BDK_TYPE_1, BDK, "9876543210E",
				KeyType.NONE, null, ExportFormat.NONE);
		// The KSN part 9876543210E must give the expected IPEK.
		assertEquals(ipek.KeyUnderLMK, IPEK);

		// The last KSN digit F, a 17-digit KSN part, and a ZMK named as the source key are each
		// refused.
		assertThrows(PayShield9000Exception.class, () -> hsm.GenerateKey(KeyType.IPEK, KeyLength.DOUBLE, KeyType.BDK_TYPE_1,
				BDK, "9876543210F", KeyType.NONE, null, ExportFormat.NONE));
		assertThrows(PayShield9000Exception.class, () -> hsm.GenerateKey(KeyType.IPEK, KeyLength.DOUBLE, KeyType.BDK_TYPE_1,
				BDK, "0123456789ABCDEF0", KeyType.NONE, null, ExportFormat.NONE));
		assertThrows(PayShield9000Exception.class, () -> hsm.GenerateKey(KeyType.IPEK, KeyLength.DOUBLE, KeyType.ZMK,
				BDK, "9876543210E", KeyType.NONE, null, ExportFormat.NONE));

		// A0 with TR-31 export under the TMK of _vendor/sample-client.tmk.key
		String reply = new String(hsm.tr31GenerateAndExportIPEK());
		// The reply must start with U, the IPEK and the TR-31 header fields, and end with the
		// IPEK's check value.
		assertTrue(reply.startsWith("U" + IPEK + "RA0072B1TX00S0000"), reply);
		assertTrue(reply.endsWith(kcv(IPEK)), reply);
	}

	@Test
	public void keysTranslateFromLmkToLmkInEachMode() throws Exception {
		String tmk = hsm.GenerateKey(KeyType.TMK, KeyLength.DOUBLE).KeyUnderLMK;
		String single = tmk.substring(0, 16);
		for (LmkTranslationMode mode : LmkTranslationMode.values()) {
			// In every translation mode the key comes back unchanged.
			assertEquals(hsm.TranslateDesKeyFromLmkToLmk(mode, KeyType.TMK, tmk), tmk);
		}
		// A 16-digit single-length key passes in recrypt-only mode. MIGRATE_ONLY returns its input
		// even when it is not a key, while a 4-digit key is refused.
		assertEquals(hsm.TranslateDesKeyFromLmkToLmk(LmkTranslationMode.LMK_TRANSLATION_MODE__RECRYPT_ONLY, KeyType.ZPK, single), single);
		assertEquals(hsm.TranslateDesKeyFromLmkToLmk(LmkTranslationMode.LMK_TRANSLATION_MODE__MIGRATE_ONLY, KeyType.ZPK, "not sent"), "not sent");
		assertThrows(PayShield9000Exception.class,
				() -> hsm.TranslateDesKeyFromLmkToLmk(LmkTranslationMode.LMK_TRANSLATION_MODE__RECRYPT_ONLY, KeyType.TMK, "0123"));
	}
}
