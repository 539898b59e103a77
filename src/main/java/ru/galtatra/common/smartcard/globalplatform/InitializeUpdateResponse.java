/*
 * Splits the 28-byte INITIALIZE UPDATE response, read from a given offset, into its fields, and
 * formats them as text for logging.
 */
package ru.galtatra.common.smartcard.globalplatform;

import ru.galtatra.common.Util;
import ru.galtatra.common.smartcard.SmartCardException;

public class InitializeUpdateResponse
{
	public byte[] KDD = new byte[10];
	public byte KeyVersion;
	public byte SCP;
	public byte[] SequenceCounter = new byte[2];
	public byte[] CardChallenge = new byte[6];
	public byte[] CardCryptogramm = new byte[8];

	/**
	 * 10 + 1 + 1 + 2 + 6 + 8 = 28, the sum of the field sizes above.
	 */
	public final static byte LENGTH = 28;

	public InitializeUpdateResponse(byte[]buffer, int offset) throws SmartCardException
	{
		// Any bytes after offset + 28 are ignored; a 30-byte buffer parsed at offset 0 is
		// accepted.
		if (buffer.length < offset + LENGTH)
			throw new SmartCardException (
			"InitializeUpdata Response could not be parsed because of insufficient buffer length");

		int pos = offset;
		System.arraycopy(buffer, pos, KDD, 0, KDD.length);
		pos += KDD.length;

		// This byte, at offset + 10, is the version DomainKeysProvider compares with its
		// configured one.
		KeyVersion = buffer[pos++];
		SCP = buffer[pos++];

		System.arraycopy(buffer, pos, SequenceCounter, 0, SequenceCounter.length);
		pos += SequenceCounter.length;

		System.arraycopy(buffer, pos, CardChallenge, 0, CardChallenge.length);
		pos += CardChallenge.length;

		System.arraycopy(buffer, pos, CardCryptogramm, 0, CardCryptogramm.length);
	}

	@Override
	public String toString()
	{
		String s = "INITIALIZE UPDATE response:\n";

		s += "KDD: " + Util.byteArrayToHexString(KDD) + "\n";
		// %d prints the signed byte, so a version of 0xFF shows as -1.
		s += "Key ver.: " + String.format("%d", KeyVersion) + "\n";
		s += "SCP     : " +  String.format("%d", SCP) + "\n";
		s += "Seq cnt.: " + Util.byteArrayToHexString(SequenceCounter) + "\n";
		s += "Card challenge: " + Util.byteArrayToHexString(CardChallenge) + "\n";
		s += "Card cryptogram: " + Util.byteArrayToHexString(CardCryptogramm) + "\n";

		return s;
	}
}
