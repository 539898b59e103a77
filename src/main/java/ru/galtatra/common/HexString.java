package ru.galtatra.common;

/**
 * Hex text to bytes and back.
 */
public final class HexString {

	public static byte[] parseHexString(String hex) {
		return Util.hexStringToByteArray(hex);
	}

	public static String hexify(byte[] data) {
		return Util.byteArrayToHexString(data);
	}
}
