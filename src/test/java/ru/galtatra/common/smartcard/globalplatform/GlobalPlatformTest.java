/*
 * Drives GlobalPlatformApi against the card manager and the key-injection applet on the cards of
 * SimulatedReaders. Session keys are handled by the HSM through SecureChannelWithPayShield9000, or
 * bypassed by SecureChannelDummy. A session is set up in a fixed order: select, then Init to read
 * the card data, then Authenticate at a security level, after which the channel wraps each
 * command. The tests cover loading, installing and deleting the applet package at each level,
 * changing the card keys and authenticating with the new version. They also cover refusal of wrong
 * keys and of short CPLC data, and plain commands through the dummy channel.
 */
package ru.galtatra.common.smartcard.globalplatform;

import static org.testng.Assert.*;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import openkms.gp.AID;
import openkms.gp.CapFile;
import ru.galtatra.common.Pair;
import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.PersoDataGroup;
import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.DesKeysTest;
import ru.galtatra.common.crypto.payshield9000.HsmStandInTestBase;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.smartcard.SmartCardException;
import ru.galtatra.common.smartcard.reader.SmartCardReader;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;
import standin.SimulatedReaders;

public class GlobalPlatformTest extends HsmStandInTestBase {
	/** The keys GP_Test passes: the simulated cards are issued with them (version 2). */
	public static final String KEK = "9A99312E2BA62B6ADC5B1B90A4D9A9AD";
	public static final String ZPK = "A8B8724A2B403CC6BD8AD470E6B49F9E";
	public static final String CK_ENC = "DE08B5412ACF89A737EF68A1E67AD03D";
	public static final String CK_MAC = "AE570C28C27A012C94DC61448DFF6DB2";
	public static final String CK_DEK = "7C0F6310B1F74560FCE0FBD6077E68BF";
	/**
	 * AID of the applet instance in the CAP file; the card also answers to it before any package
	 * is loaded here.
	 */
	static final byte[] KEY_INJECTION_AID = Util.hexStringToByteArray("F643494E5041534B4559494E4A454354");
	/**
	 * A path relative to the working directory in which the tests run.
	 */
	private static final String CAP = "Data/ru.galtatra.KeyInjectionApplet.2048.QC.cap";

	@BeforeMethod
	public void insertNewCards() {
		SimulatedReaders.insertNewCards();
	}

	static SmartCardReader poweredReader() throws Exception {
		// Reader 1, the T=1 reader in SmartCardReaderTest.
		SmartCardReader reader = new SmartCardReader(SmartCardReader.GetReadersList()[1]);
		reader.PowerOn();
		return reader;
	}

	private GlobalPlatformApi api(SmartCardReader reader, byte version, String enc, String mac, String dek) {
		// The first element is the new key encrypted under KEK, as the key change test shows by
		// decrypting it. The same pair is given for all three new keys.
		Pair<String, String> newKey = new Pair<>("00112233445566778899AABBCCDDEEFF", "FB0975");
		// The version byte picks the key set the session asks the card for; after ChangeKeys, only
		// version 1 is accepted.
		ICardKeysProvider keys = new DomainKeysProvider(hsm, KEK, ZPK, null, version, enc, mac, dek, (byte) 1, newKey, newKey, newKey);
		return new GlobalPlatformApi(reader, new SecureChannelWithPayShield9000(hsm, keys));
	}

	/** The API with the card manager selected and the card data read. */
	private GlobalPlatformApi initialized(SmartCardReader reader, byte version, String enc, String mac, String dek) throws Exception {
		GlobalPlatformApi gp = api(reader, version, enc, mac, dek);
		gp.Select();
		gp.Init();
		return gp;
	}

	@Test
	public void cardIsManagedOverTheSecureChannelAtEachLevel() throws Exception {
		GlobalPlatformApi gp = api(poweredReader(), (byte) 2, CK_ENC, CK_MAC, CK_DEK);
		// The card manager's FCI starts with tag 0x6F.
		assertEquals(gp.Select()[0], (byte) 0x6F);
		// Init returns a pair whose left element holds the card data parsed from the card.
		GpCardInfo info = gp.Init().getL();
		assertEquals(info.scp_version, 2);
		assertEquals(info.scp_option, 0x15);
		assertEquals(info.gp_version, new byte[] {2, 1, 1});
		assertEquals(info.cplc.length, 4);

		// Each level runs the same full cycle: the package loaded in one pass is deleted at its
		// end, and the next pass loads and installs the same AIDs again.
		for (SecurityLevel level : new SecurityLevel[] {SecurityLevel.SECURITY_LEVEL_NONE, SecurityLevel.SECURITY_LEVEL_CMAC,
				SecurityLevel.SECURITY_LEVEL_ENCRYPTION_CMAC}) {
			// Authenticate returns the same card info object that Init produced.
			assertSame(gp.Authenticate(level), info);
			// GET DATA 9F7F returns the CPLC, 45 bytes here; the level name labels a failure.
			assertEquals(gp.GetData((byte) 0x9F, (byte) 0x7F).length, 45, level.name());
			Pair<AID, List<AID>> aids = gp.InstallPacket(new FileInputStream(CAP));
			assertEquals(aids.getR().get(0).getBytes(), KEY_INJECTION_AID);
			// C9 00 gives the applet empty install parameters.
			gp.InstallApplet(aids.getL().getBytes(), aids.getR().get(0).getBytes(), new byte[] {(byte) 0xC9, 0x00}, new byte[0]);
			PersoDataGroup pan = new PersoDataGroup(Common.DGI_PAN, PersoDataGroup.DataType.DG_CLEAR_DATA);
			pan.Data = Util.hexStringToByteArray("400000123456");
			// Stored through the channel into the applet just installed.
			gp.StoreData(new PersoDataGroup[] {pan});
			gp.DeletePackage(aids.getL().getBytes());
			gp.StoreData(true, (byte) 0, Util.hexStringToByteArray("0101064000001234"));
		}
	}

	@Test
	public void changedKeysAuthenticateAndTheOldOnesNoLonger() throws Exception {
		SmartCardReader reader = poweredReader();
		GlobalPlatformApi gp = initialized(reader, (byte) 2, CK_ENC, CK_MAC, CK_DEK);
		gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		// ChangeKeys puts the three new keys on the card as key version 1.
		gp.ChangeKeys();

		// Decrypting the value under KEK in ECB mode gives the clear key the card now holds.
		String newKey = Util.byteArrayToHexString(DesKeysTest.ecb(Cipher.DECRYPT_MODE, KEK,
				Util.hexStringToByteArray("00112233445566778899AABBCCDDEEFF")));
		// All three keys are the same clear key, under version 1.
		GlobalPlatformApi changed = initialized(reader, (byte) 1, newKey, newKey, newKey);
		changed.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		// Byte 5 of the key information from GET DATA 00E0 is expected to be 1, the new version.
		assertEquals(changed.GetData((byte) 0x00, (byte) 0xE0)[5], 1);

		// The old session object still asks for version 2, which the card no longer has, so
		// INITIALIZE UPDATE fails with 6A88.
		SmartCardReaderException e = expectThrows(SmartCardReaderException.class, () -> gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC));
		assertEquals(e.getMessage(), "Failed to INITIALIZE UPDATE (SW = 6A88)");

		// the deprecated changer puts the same keys on the other card
		SmartCardReader other = new SmartCardReader(SmartCardReader.GetReadersList()[0]);
		other.PowerOn();
		Pair<String, String> underKek = new Pair<>("00112233445566778899AABBCCDDEEFF", "FB0975");
		// DomainKeysChanger takes the same arguments as DomainKeysProvider. The check below shows
		// its ChangeKeys leaves the same new keys on the card.
		new DomainKeysChanger(other, hsm, KEK, ZPK, null, (byte) 2, CK_ENC, CK_MAC, CK_DEK, (byte) 1, underKek, underKek, underKek).ChangeKeys();
		initialized(other, (byte) 1, newKey, newKey, newKey).Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
	}

	@Test
	public void macChainGoesOnAfterDeprecatedStoreDataAndPutKey() throws Exception {
		GlobalPlatformApi gp = initialized(poweredReader(), (byte) 2, CK_ENC, CK_MAC, CK_DEK);
		// Opens a C-MAC session with the applet itself.
		gp.Select(KEY_INJECTION_AID);
		gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		// GET STATUS after this raw STORE DATA must still pass the card's MAC check within the
		// same session.
		gp.StoreData(true, (byte) 0, Util.hexStringToByteArray("010106400000123456"));
		assertEquals(gp.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_INSTALLED);

		// Back on the card manager, a new session is opened and the keys are changed; the key
		// information then shows version 1.
		gp.Select();
		gp.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC);
		gp.ChangeKeys();
		assertEquals(gp.GetData((byte) 0x00, (byte) 0xE0)[5], 1);
	}

	@Test
	public void onlyLoadedFilesAndInstalledAppletsAreDeleted() throws Exception {
		GlobalPlatformApi gp = initialized(poweredReader(), (byte) 2, CK_ENC, CK_MAC, CK_DEK);
		gp.Authenticate(SecurityLevel.SECURITY_LEVEL_NONE);
		// The package AID is read from the CAP file itself.
		byte[] packageAid = new CapFile(new FileInputStream(CAP)).getPackageAID().getBytes();
		// Before loading, the package is unknown to the card, and DELETE answers 6A88.
		SmartCardReaderException e = expectThrows(SmartCardReaderException.class, () -> gp.DeletePackage(packageAid));
		assertEquals(e.getMessage(), "Unable to DELETE package (SW = 6A88)");

		gp.InstallPacket(new FileInputStream(CAP));
		// The applet AID can be deleted once; a second delete finds nothing.
		gp.DeletePackage(KEY_INJECTION_AID);
		assertThrows(SmartCardReaderException.class, () -> gp.DeletePackage(KEY_INJECTION_AID));
		gp.InstallApplet(packageAid, KEY_INJECTION_AID, new byte[] {(byte) 0xC9, 0x00}, new byte[0]);
		gp.DeletePackage(KEY_INJECTION_AID);
		// With its applet gone, the package can be deleted, and only once.
		gp.DeletePackage(packageAid);
		assertThrows(SmartCardReaderException.class, () -> gp.DeletePackage(packageAid));
	}

	@Test
	public void wrongKeysAndShortCardDataAreRefused() throws Exception {
		SmartCardReader reader = poweredReader();
		// The MAC key used in place of the ENC key makes the card cryptogram check in the HSM
		// fail.
		GlobalPlatformApi wrongEnc = initialized(reader, (byte) 2, CK_MAC, CK_MAC, CK_DEK);
		PayShield9000Exception e = expectThrows(PayShield9000Exception.class, () -> wrongEnc.Authenticate(SecurityLevel.SECURITY_LEVEL_CMAC));
		assertTrue(e.getMessage().contains("Card Cryptogram verification error"), e.getMessage());

		// Truncates every 9F.. GET DATA answer, the CPLC included, to 18 bytes, and leaves other
		// tags untouched.
		GlobalPlatformApi shortCplc = new GlobalPlatformApi(reader, new SecureChannelDummy()) {
			@Override
			public byte[] GetData(byte tagH, byte tagL) throws SmartCardException, SmartCardReaderException, PayShield9000Exception, java.io.IOException {
				byte[] data = super.GetData(tagH, tagL);
				return tagH == (byte) 0x9F ? Arrays.copyOf(data, 18) : data;
			}
		};
		// Init rejects CPLC data shorter than 19 bytes.
		SmartCardException tooShort = expectThrows(SmartCardException.class, shortCplc::Init);
		assertEquals(tooShort.getMessage(), "CPLC is too short (only 18 bytes). Should be >= 19 bytes");
	}

	@Test
	public void plainCommandsGoThroughTheDummyChannel() throws Exception {
		// With the dummy channel, commands go out as plain APDUs.
		GlobalPlatformApi gp = new GlobalPlatformApi(poweredReader(), new SecureChannelDummy());
		gp.Select();
		assertEquals(gp.Init().getL().scp_option, 0x15);
		// Even SECURITY_LEVEL_NONE cannot be authenticated over the dummy channel.
		assertThrows(Exception.class, () -> gp.Authenticate(SecurityLevel.SECURITY_LEVEL_NONE));

		assertEquals(gp.Select(KEY_INJECTION_AID)[0], (byte) 0x6F);
		assertEquals(gp.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_INSTALLED);
		// Without a session, the applet still accepts SET STATUS to PERSONALIZED once; setting the
		// same status again is refused with 6985.
		gp.SetStatus(Common.APP_STATUS_PERSONALIZED);
		assertEquals(gp.GetStatus((byte) 0, (byte) 0), Common.APP_STATUS_PERSONALIZED);
		SmartCardReaderException e = expectThrows(SmartCardReaderException.class, () -> gp.SetStatus(Common.APP_STATUS_PERSONALIZED));
		assertEquals(e.getMessage(), "Failed to set applet status (SW = 6985)");
	}
}
