/*
 * Tests SmartCardReader on the two readers of SimulatedReaders, where reader 0 speaks T=0 and
 * reader 1 speaks T=1. On T=1, Apdu and Tpdu both return the answer directly. On T=0, Tpdu returns
 * the raw 6C or 61 status, while Apdu follows it up to obtain the data. Reader and card faults,
 * and failing status words passed to checkCardResponse, become SmartCardReaderException.
 */
package ru.galtatra.common.smartcard.reader;

import static org.testng.Assert.*;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import ru.galtatra.common.Util;
import standin.SimulatedReaders;

public class SmartCardReaderTest {
	/**
	 * GET DATA for tag 0066 with Le 00.
	 */
	private static final byte[] GET_CARD_DATA = Util.hexStringToByteArray("80CA006600");
	/**
	 * INITIALIZE UPDATE with Lc 8 and an 8-byte host challenge, and no Le.
	 */
	private static final byte[] INITIALIZE_UPDATE = Util.hexStringToByteArray("8050000008" + "0102030405060708");

	@BeforeMethod
	public void insertNewCards() {
		SimulatedReaders.insertNewCards();
	}

	/**
	 * Opens a reader through the logging subclass and checks that a card is present and that the
	 * ATR starts with 0x3B. It then selects with an empty AID.
	 */
	private static SmartCardReader poweredOn(int index) throws Exception {
		SmartCardReader reader = new SmartCardReaderLogged(SmartCardReader.GetReadersList()[index]);
		assertTrue(reader.IsCardInserted());
		byte[] atr = reader.PowerOn();
		assertEquals(atr[0], (byte) 0x3B);
		SmartCardReader.checkCardResponse(reader.Apdu("00A4040000"), "SELECT");
		return reader;
	}

	@Test
	public void readerListsCardsAndExchangesCommands() throws Exception {
		assertEquals(SmartCardReader.GetReadersList().length, 2);
		SmartCardReader reader = new SmartCardReader(SmartCardReader.GetReadersList()[1]);
		// No protocol is reported until the card is powered on.
		assertEquals(reader.GetCurrentProtocol(), SmartCardReader.EnScProtocol.NotDefined);
		reader.PowerOn();
		assertEquals(reader.GetCurrentProtocol(), SmartCardReader.EnScProtocol.T1);

		SmartCardReader.CardResponse fci = reader.Apdu(Util.hexStringToByteArray("00A4040000"));
		SmartCardReader.checkCardResponse(fci, "SELECT");
		assertEquals(fci.data[0], (byte) 0x6F);
		// On T=1, a TPDU carrying Le 00 already returns the data with 9000.
		SmartCardReader.CardResponse cardData = reader.Tpdu(GET_CARD_DATA);
		assertEquals(cardData.sw1, (byte) 0x90);
		assertEquals(cardData.data[0], (byte) 0x66);

		reader.PowerOff();
		assertEquals(reader.GetCurrentProtocol(), SmartCardReader.EnScProtocol.NotDefined);
		// Powering off a second time throws.
		assertThrows(SmartCardReaderException.class, reader::PowerOff);
	}

	@Test
	public void t0StatusWords61And6CAreFollowedUp() throws Exception {
		SmartCardReader reader = poweredOn(0);
		assertEquals(reader.GetCurrentProtocol(), SmartCardReader.EnScProtocol.T0);

		// On T=0, Le 00 is answered with 6C and the right length in SW2.
		SmartCardReader.CardResponse wrongLe = reader.Tpdu(GET_CARD_DATA);
		assertEquals(wrongLe.sw1, (byte) 0x6C);
		// Apdu sends the command again with Le taken from SW2, so the data length equals that SW2.
		SmartCardReader.CardResponse cardData = reader.Apdu(GET_CARD_DATA);
		SmartCardReader.checkCardResponse(cardData, "GET DATA");
		assertEquals(cardData.data.length, wrongLe.sw2);

		// A command carrying data gets 61 on T=0; Apdu then obtains the 28 response bytes itself.
		assertEquals(reader.Tpdu(INITIALIZE_UPDATE).sw1, (byte) 0x61);
		SmartCardReader.CardResponse response = reader.Apdu(INITIALIZE_UPDATE);
		SmartCardReader.checkCardResponse(response, "INITIALIZE UPDATE");
		assertEquals(response.data.length, 28);
		reader.PowerOff();
	}

	@Test
	public void readerErrorsAndStatusWordsBecomeExceptions() throws Exception {
		SmartCardReaderException e = expectThrows(SmartCardReaderException.class, () -> new SmartCardReader("No such reader"));
		assertEquals(e.getMessage(), "Invalid terminal name");

		SmartCardReader reader = poweredOn(1);
		// INS FF is unknown to the card, which answers 6D00.
		SmartCardReader.CardResponse unknown = reader.Apdu("80FF000000");
		e = expectThrows(SmartCardReaderException.class, () -> SmartCardReader.checkCardResponse(unknown, "Unknown command"));
		// checkCardResponse builds its message as the given text, then the status word in
		// parentheses.
		assertEquals(e.getMessage(), "Unknown command (SW = 6D00)");
		// Two bytes are shorter than the four-byte command header, so Tpdu throws.
		assertThrows(SmartCardReaderException.class, () -> reader.Tpdu(new byte[] {0x00, (byte) 0xA4}));
		reader.PowerOff();
	}
}
