/*
 * Runs KisPersonalizer_OLD with KeyInjectionSmartcardAPI_OLD against the applet on each of the two
 * readers. The personalizer gets through secure channel, PIN and MAC key preparation; then the
 * applet refuses its STORE DATA with 9301 and stays INSTALLED. An HSM proxy records the PINs
 * passed in, so the test can compare them across cards. A second test checks that an applet past
 * INSTALLED is refused, and that a reader index beyond the last one cannot be started.
 */
package ru.galtatra.common.kis;

import static org.testng.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import ru.galtatra.common.crypto.SecurityLevel;
import ru.galtatra.common.crypto.payshield9000.HsmStandInTestBase;
import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.kis.perso.KisPersonalizer_OLD;
import ru.galtatra.common.smartcard.globalplatform.GlobalPlatformTest;
import ru.galtatra.common.smartcard.reader.SmartCardReaderException;
import standin.SimulatedReaders;

public class KisPersonalizerOldTest extends HsmStandInTestBase {
	private static final String ZMK = "0123456789ABCDEFFEDCBA9876543210";

	@BeforeMethod
	public void insertNewCards() {
		SimulatedReaders.insertNewCards();
	}

	/**
	 * Built fresh on each call from the card keys GlobalPlatformTest shares, with the KEK given
	 * twice, PIN_FORMAT__X9_8_0 and C-MAC security.
	 */
	private KisPersonalizer_OLD personalizer(IPayShield9000 hsm) {
		return new KisPersonalizer_OLD(hsm, ZMK, GlobalPlatformTest.ZPK, GlobalPlatformTest.KEK, GlobalPlatformTest.KEK, null,
				GlobalPlatformTest.CK_ENC, GlobalPlatformTest.CK_MAC, GlobalPlatformTest.CK_DEK,
				IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0, 2, SecurityLevel.SECURITY_LEVEL_CMAC);
	}

	@Test
	public void oldPersonalizerRunsUntilTheCurrentAppletRefusesItsDataGroups() throws Exception {
		// the HSM as the personalizer sees it, keeping the PINs it puts into PIN blocks
		List<String> pins = new ArrayList<>();
		IPayShield9000 recording = (IPayShield9000) Proxy.newProxyInstance(IPayShield9000.class.getClassLoader(),
				new Class<?>[] {IPayShield9000.class}, (proxy, method, args) -> {
					// args[1] of TranslatePin2EncryptedPinBlock holds the PIN bytes; they are kept
					// as a string, and the call is then forwarded unchanged.
					if (method.getName().equals("TranslatePin2EncryptedPinBlock")) {
						pins.add(new String((byte[]) args[1]));
					}
					return method.invoke(hsm, args);
				});
		// Reader 1 first, then reader 0; both cards were reset only once, before the test.
		for (int readerNumber : new int[] {1, 0}) {
			KeyInjectionSmartcardAPI_OLD applet = new KeyInjectionSmartcardAPI_OLD();
			KeyInjectionSmartcardAPI_OLD.CardInfo info = applet.Start(readerNumber);
			assertEquals(info.scp_option, 0x15);
			assertEquals(info.cplc.length, 4);

			// secure channel, PINs and MAC key are prepared; the current applet takes DGI 0101 (PAN)
			// only and answers 9301 to the PIN and key data groups
			SmartCardReaderException e = expectThrows(SmartCardReaderException.class,
					() -> personalizer(recording).PersonalizeApplet(applet, info, true));
			assertEquals(e.getMessage(), "Failed to execute STORE DATA command (SW = 9301)");
			// The refused STORE DATA leaves the applet INSTALLED.
			assertEquals(applet.GetStatus(), Common.APP_STATUS_INSTALLED);
			// Stop releases the card before the next reader is started.
			applet.Stop();
		}
		// each card gets PINs of its own
		assertEquals(pins.size(), 4);
		// Four PINs in all, two per card, and the second card's pair must differ from the first
		// card's pair.
		assertNotEquals(pins.subList(2, 4), pins.subList(0, 2));
	}

	@Test
	public void personalizationStartsOnlyOnAnInstalledApplet() throws Exception {
		KeyInjectionSmartcardAPI_OLD applet = new KeyInjectionSmartcardAPI_OLD();
		KeyInjectionSmartcardAPI_OLD.CardInfo info = applet.Start(0);
		// Moving the applet out of INSTALLED first is the state the personalizer refuses to start
		// from.
		applet.SetStatus(Common.APP_STATUS_PERSONALIZED);
		Exception e = expectThrows(Exception.class, () -> personalizer(hsm).PersonalizeApplet(applet, info, false));
		assertTrue(e.getMessage().startsWith("Personalization could not be started"), e.getMessage());
		applet.Stop();
		// Only two readers exist, so index 2 cannot be started.
		assertThrows(Exception.class, () -> new KeyInjectionSmartcardAPI_OLD().Start(2));
	}
}
