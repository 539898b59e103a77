/*
 * Checks Util's hex, padding, parity and XOR helpers against fixed expected values. It then checks
 * how RubberByteArray appends values, how KSN formats, parses and bounds its parts, and what
 * statistics ExecutionTime gives.
 */
package ru.galtatra.common;

import static org.testng.Assert.*;

import org.testng.annotations.Test;

import ru.galtatra.common.crypto.KSN;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;

public class UtilitiesTest {

	@Test
	public void utilConvertsAndPads() throws Exception {
		assertEquals(Util.byteArrayToHexString(Util.hexStringToByteArray("0a ff")), "0AFF");
		// Eight hex digits fill all 32 bits, so FFFFFFFF reads as the int -1.
		assertEquals(Util.hexStringToInt("FFFFFFFF"), -1);
		assertEquals(Util.numberToHex(26, 10), "000000001A");
		assertEquals(Util.DEC2HEX(10), "0A");
		assertEquals(Util.fillString("7", 3, true, '0'), "007");
		assertEquals(Util.getShort(new byte[] { 1, 2 }, 0), 258);
		assertEquals(new String(Util.hexToAscii(new byte[] { (byte) 0xA5 })), "A5");

		// 13 bytes padded to a multiple of 8: the marker 0x80 sits right after the data at index
		// 13, and the length becomes 16.
		byte[] padded = Util.padData(new byte[13], 8, false);
		assertEquals(padded.length, 16);
		assertEquals(padded[13], (byte) 0x80);
		// With true as the last argument, input already a multiple of 8 still gets a further
		// block: 16 becomes 24.
		assertEquals(Util.padData(new byte[16], 8, true).length, 24);
		assertEquals(Util.unpadData(padded).length, 13);
		byte[] unpadded = Util.hexStringToByteArray("4142");
		// Data without a 0x80 marker comes back as the very same array object.
		assertSame(Util.unpadData(unpadded), unpadded);

		assertTrue(Util.isOddParity(Util.generateKey(16)));
		assertFalse(Util.isEvenParity(new byte[] { (byte) 0x80 }));
		assertEquals(Util.XOR(new byte[] { 0x0F }, new byte[] { (byte) 0xF0 }), new byte[] { (byte) 0xFF });
		assertThrows(Exception.class, () -> Util.XOR(new byte[1], new byte[2]));
		assertThrows(IllegalArgumentException.class, () -> Util.fillString("1234", 3, true, '0'));
	}

	@Test
	public void rubberByteArrayGrows() {
		RubberByteArray array = new RubberByteArray("A");
		array.Add((byte) 1);
		array.Add(258);
		array.Add((short) 3);
		array.Add(new byte[] { 9, 8, 7 }, 1, 2);
		array.Add(new byte[] { 9 }, 1, 2);
		// Expected: 41 for "A", 01, then 00000102 for 258 as four bytes, then 0003 for the short,
		// then 0807 for the slice. A slice at offset 1 of a one-byte array adds nothing.
		assertEquals(Util.byteArrayToHexString(array.get()), "41010000010200030807");
	}

	@Test
	public void ksnFormatsAndParses() throws Exception {
		KSN ksn = new KSN(0x123456, 1, 5);
		assertEquals(ksn.FullKSN(), "FFFF1234560000200005");
		// The expected constant part is the full KSN without its FFFF prefix and without its last
		// five hex digits.
		assertEquals(ksn.ConstPartOfKSN(), "12345600002");

		KSN parsed = new KSN("FFFF1234560000200001");
		assertEquals(parsed.BDK(), 0x123456);
		assertEquals(parsed.Device(), 2);
		assertEquals(parsed.Counter(), 1);
	}

	@Test
	public void ksnRejectsValuesOutOfBounds() throws Exception {
		assertThrows(PayShield9000Exception.class, () -> new KSN(0x1000000, 0, 0));
		assertThrows(PayShield9000Exception.class, () -> new KSN(1, 0, 0x100000));
		assertThrows(PayShield9000Exception.class, () -> new KSN("123456789012345"));
		assertThrows(PayShield9000Exception.class, () -> new KSN("FFFFF1234560000200001"));
	}

	@Test
	public void executionTimeGivesStatistics() {
		ExecutionTime time = new ExecutionTime();
		time.add(2);
		time.add(4);
		ExecutionTime.Stat stat = time.getStat();
		assertEquals(stat.min, 2);
		assertEquals(stat.max, 4);
		// For the samples 2 and 4 the mean is 3.0, and sigma is sqrt(((2-3)² + (4-3)²) / (2-1)) =
		// √2.
		assertEquals(stat.avarage, 3.0);
		assertEquals(stat.sigma, Math.sqrt(2), 1e-9);
		assertEquals(time.getCount(), 2);
		time.clear();
		assertEquals(time.get_max(), 0);

		ConsoleLogger logger = new ConsoleLogger();
		logger.info("info");
		logger.exception(new Exception("logged"));
	}
}
