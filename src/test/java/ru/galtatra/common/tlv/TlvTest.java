/*
 * Checks TLVHelper lookups by tag chain and typed reads on one fixed BER-TLV record. It then
 * checks TlvParser reading and writing, including long lengths, padding, two-byte tags and the
 * static offset that find updates. Missing tags give null or zero from the helper, while malformed
 * or oversized data make TlvParser throw.
 */
package ru.galtatra.common.tlv;

import static org.testng.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.testng.annotations.Test;

import ru.galtatra.common.Util;

public class TlvTest {
	// 70 { 5F20 "ABC", E1 { 9F43 0102 }, DD 31122024, C1 3412, 5A 07 }
	private static final String RECORD = "701A" + "5F2003414243" + "E1059F43020102" + "DD0431122024" + "C1023412" + "5A0107";

	@Test
	public void helperFollowsChainsAndReadsTypedValues() {
		byte[] record = Util.hexStringToByteArray(RECORD);

		// the first link of the chain matches the root itself
		assertEquals(TLVHelper.getTagValueByChain(RECORD, "70 E1  9F43"), "0102");
		// A chain may also begin below the root, and getTagByChain returns tag, length and value,
		// not the value alone.
		assertEquals(TLVHelper.getTagByChain(RECORD, "E1 9F43"), "9F43020102");
		assertEquals(TLVHelper.parseTlvAsUTF8String(record, "70 5F20"), "ABC");
		// Bytes 34 12 read as 0x1234, low byte first.
		assertEquals(TLVHelper.parseTlvAsShort(record, "C1"), (short) 0x1234);
		assertEquals(TLVHelper.parseTlvAsByte(record, "5A"), (byte) 7);
		Calendar date = Calendar.getInstance();
		// The bytes 31 12 20 24 are read as day, month and year digits, giving 31 December 2024.
		date.setTime(TLVHelper.parseTlvAsDate(record, "DD"));
		assertEquals(date.get(Calendar.YEAR), 2024);
		assertEquals(date.get(Calendar.MONTH), Calendar.DECEMBER);

		// In 0x9F the low five bits 1F mark a tag number continued in further bytes, and the top
		// two bits 10 give class 2. Bit 0x20 decides constructed: it is set in 0x70 and clear in
		// 0x5A.
		assertEquals(TLVHelper.getTlvTagNumber(0x9F), 0x1F);
		assertEquals(TLVHelper.getTlvTagClass(0x9F), 2);
		assertTrue(TLVHelper.getTlvTagIsConstructed(0x70));
		assertFalse(TLVHelper.getTlvTagIsConstructed(0x5A));
	}

	@Test
	public void helperAnswersNullOrZeroForAMissingTag() {
		byte[] record = Util.hexStringToByteArray(RECORD);
		assertNull(TLVHelper.getTagValueByChain(RECORD, "70 E1 9F44"));
		assertNull(TLVHelper.parseTlvAsDate(record, "DE"));
		// A value of the wrong size reads as zero: two bytes asked for as a byte, one byte asked
		// for as a short.
		assertEquals(TLVHelper.parseTlvAsByte(record, "C1"), (byte) 0);
		assertEquals(TLVHelper.parseTlvAsShort(record, "5A"), (short) 0);
	}

	@Test
	public void longBerLengthsAreReadAndWritten() throws Exception {
		byte[] value = new byte[300];
		Arrays.fill(value, (byte) 0x11);
		// E0 82 012F declares 303 bytes, which is C4 82 012B (4 bytes) plus its 299-byte value.
		byte[] tlv = Util.concatArrays(Util.hexStringToByteArray("E082012F" + "C482012B"), value);
		// The 300-byte value is cut to 299, so the data matches both declared lengths: 4 + 4 + 299
		// = 307 bytes.
		tlv = Arrays.copyOf(tlv, 4 + 4 + 299);
		// The byte-list chain finds C4 without naming E0 first.
		assertEquals(TLVHelper.getTagValueByChain(tlv, TLVHelper.stringChainToByteArrayList("C4")).length, 299);

		ArrayList<TlvParser> parsed = TlvParser.read(tlv);
		assertEquals(parsed.get(0).getChildren().get(0).getLength(), 299);

		// A 200-byte child needs the 81 length form (0xC8). With its tag and length it takes 203 =
		// 0xCB bytes, so the parent is written A5 81 CB.
		TlvParser small = new TlvParser(new byte[] { (byte) 0xA5 },
				new ArrayList<>(Arrays.asList(new TlvParser(new byte[] { 0x50 }, new byte[200]))));
		byte[] written = small.write();
		assertEquals(Util.byteArrayToHexString(Arrays.copyOf(written, 6)), "A581CB5081C8");
		assertEquals(TlvParser.read(written).get(0).getChildren().get(0).getValue().length, 200);

		// a value over 255 bytes can't be written, a truncated one can't be read
		TlvParser large = new TlvParser(new byte[] { 0x50 }, value);
		assertThrows(Exception.class, large::write);
		// 5005010203 declares five value bytes but supplies only three.
		assertThrows(Exception.class, () -> TlvParser.read("5005010203"));
	}

	@Test
	public void parserSkipsPaddingAndReadsTwoByteTags() throws Exception {
		// The two 00 bytes before 6F are skipped, and 6F 07 holds 84 02 1234 and A5 01 00. 9F02 is
		// read as one tag because its first byte ends in 1F.
		ArrayList<TlvParser> list = TlvParser.read("00006F0784021234A50100" + "9F0201AA");
		assertEquals(list.size(), 2);
		assertTrue(list.get(0).isConstructed());
		assertEquals(Util.byteArrayToHexString(list.get(1).getTag()), "9F02");
		assertEquals(list.get(0).getChildren().get(0).getValue(), new byte[] { 0x12, 0x34 });
		// an empty constructed tag is written back as it was read
		assertEquals(TlvParser.read("6F027000").get(0).write(), Util.hexStringToByteArray("6F027000"));
	}

	@Test
	public void findCountsEachLengthFieldByItsContent() throws Exception {
		byte[] data = Util.concatArrays(Util.hexStringToByteArray("5A7E"), new byte[126]);
		ArrayList<TlvParser> list = TlvParser.read(Util.concatArrays(data, Util.hexStringToByteArray("C101AA")));
		// The offset is static state shared by all calls, so it is reset before find counts from
		// the start.
		TlvParser.setOffset(0);
		TlvParser.find(list, "AA");
		// the 126-byte value with its one-byte tag and length, then the value found
		assertEquals(TlvParser.getOffset(), 1 + 1 + 126 + 1);
	}
}
