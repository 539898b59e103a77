package ru.galtatra.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(Util.class);

	static Random random = new SecureRandom();

	/**
	 * Convert array of bytes in string with hex string values.
	 * 
	 * @param bytes
	 *            array of bytes
	 * @return string contains values of bytes which represented by a hexadecimal digits string.  
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		// Output is uppercase with two characters per byte, so {0x0A, (byte) 0xFF} becomes "0AFF".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	
	/**
	 * Convert string contained a byte as hex digits in string as array of bytes.
	 * 
	 * @param s string contained a byte as hex digits.
	 * @return array of bytes.  
	 */
	public static byte[] hexStringToByteArray(String s) {
		if (s == null) {
			return null;
		}

		// Spaces are dropped first, so "0A FF" and "0AFF" both give two bytes. The remaining
		// length must be even, because each step reads charAt(i + 1).
		String text = s.replace(" ", "");
		int len = text.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(text.charAt(i), 16) << 4) + Character.digit(text.charAt(i + 1), 16));
		}

		return data;
	}

	
	/**
	 * Перекодировать строку в HEX - представление её байтов в кодировке "UTF-8".
	 * Если "UTF-8" недоступна, используется кодировка по умолчанию.
	 * 
	 * @param ansiiString - исходная строка. 
	 * @return - строка HEX цифр, по две на каждый байт.
	 */
	public static String asciiStringToHexString(String ansiiString) {
		try {
			return byteArrayToHexString(ansiiString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.error("asciiStringToHexString error", e);
			return byteArrayToHexString(ansiiString.getBytes());
		}
	}

	
	/**
	 * Перекодировать строку HEX цифр в текст: каждая пара HEX цифр становится байтом,
	 * байты декодируются как "UTF-8" (если "UTF-8" недоступна - в кодировке по умолчанию).
	 * 
	 * @param hexValueString - Строка HEX цифр, как дамп байтов текста.
	 * @return - декодированная строка.
	 */
	public static String hexStringToAsciiString(String hexValueString) {
		try {
			return new String(hexStringToByteArray(hexValueString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("hexStringToAsciiString error", e);
			return new String(hexStringToByteArray(hexValueString));
		}
	}

	/**
	 * Форматировать число в hex - строку заданной длины с ведущими нулями.
	 * 
	 * @param num - целое число.
	 * @param len - длина в символах.
	 * @return - строка 'число' в формате hex.
	 */
	public static String intInHexToAsciiString(int num, int len) {
		// Builds the pattern "%0<len>X", so num 26 with len 4 gives "001A". A value needing more
		// digits than len is not cut.
		String formatString = String.format("%c0%dX", '%', len);
		return String.format(formatString, num);
	}

	/**
	 * Форматировать число в десятичную строку заданной длины с ведущими нулями.
	 * 
	 * @param num - целое число.
	 * @param len - длина в символах.
	 * @return - строка 'число'.
	 */
	public static String intInDecToAsciiString(int num, int len) {
		// Builds the pattern "%0<len>d", so num 7 with len 3 gives "007".
		String formatString = String.format("%c0%dd", '%', len);
		return String.format(formatString, num);
	}

	/**
	 * Padding with byte 0x80 followed by zero bytes
	 * 
	 * @param src
	 *            Source array of bytes to Padding
	 * @param paddingStep
	 *            Block size to align to
	 * @param forcePadding
	 *            true for padding in any case
	 * @return Return Source array of bytes padded to Array size dividing by paddingStep
	 */
	static public byte[] padData(byte[] src, int paddingStep, boolean forcePadding) {
		// With a step of 8, 13 bytes get 3 added (0x80, 0x00, 0x00). At 16 bytes nothing is added
		// unless forcePadding is set, in which case a whole block of 8 is appended.
		int additionalLen = paddingStep - (src.length % paddingStep);
		if ((!forcePadding) && (additionalLen == paddingStep)) {
			additionalLen = 0;
		}
		if (additionalLen == 0) {
			return src;
		}
		int dstLen = src.length + additionalLen;
		byte[] dst = new byte[dstLen];
		System.arraycopy(src, 0, dst, 0, src.length);
		dst[src.length] = (byte) 0x80;
		for (int i = src.length + 1; i < dstLen; i++) {
			dst[i] = 0x00;
		}
		return dst;
	}

	/**
	 * Un-Padding
	 * 
	 * @param src
	 *            Source array of bytes to un-Padding
	 * @return Return Source array with Padding (byte 0x80 and up to 7 zero bytes) removed from the end,
	 *         or the source array itself if no padding was found
	 */
	static public byte[] unpadData(byte[] src) {
		int srcLen = src.length;
		int i = 0;
		// Skips at most 7 trailing zero bytes, then requires 0x80. For example, ... 41 80 00 00
		// becomes ... 41. Any other byte there means no padding, and src is returned unchanged.
		while (i < 7 && i < srcLen) {
			if (src[srcLen - 1 - i] != 0x00) {
				break;
			}
			i++;
		}
		if (i == srcLen || src[srcLen - 1 - i] != (byte) (0x80)) {
			return src;
		}
		int dstLen = srcLen - 1 - i;
		byte[] dst = new byte[dstLen];
		System.arraycopy(src, 0, dst, 0, dstLen);
		return dst;
	}

	// Lazy creation of static private members.
	static private Map<Character, Integer> validHexChars = null;
	static private Map<Character, Integer> validDigitChars = null;

	/**
	 * Extracts the string representation of a hexadecimal number from another text string: all characters
	 * which are not hex digits are removed. Returns null if the input string is null.
	 * 
	 * @param str
	 *            string to be extracted.
	 * @return a string representation of a hexadecimal number.
	 */
	public static synchronized String extractHex(String str) {
		if (str == null) {
			return null;
		}

		if (validHexChars == null) {

			validHexChars = new HashMap<Character, Integer>();

			validHexChars.put('0', 1);
			validHexChars.put('1', 1);
			validHexChars.put('2', 1);
			validHexChars.put('3', 1);
			validHexChars.put('4', 1);
			validHexChars.put('5', 1);
			validHexChars.put('6', 1);
			validHexChars.put('7', 1);
			validHexChars.put('8', 1);
			validHexChars.put('9', 1);
			validHexChars.put('A', 1);
			validHexChars.put('B', 1);
			validHexChars.put('C', 1);
			validHexChars.put('D', 1);
			validHexChars.put('E', 1);
			validHexChars.put('F', 1);
			validHexChars.put('a', 1);
			validHexChars.put('b', 1);
			validHexChars.put('c', 1);
			validHexChars.put('d', 1);
			validHexChars.put('e', 1);
			validHexChars.put('f', 1);
		}

		StringBuilder sb = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); ++i) {
			if (validHexChars.containsKey(str.charAt(i))) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Extracts the string representation of a decimal number from another text string: all characters
	 * which are not decimal digits are removed. Returns null if the input string is null.
	 * 
	 * @param str
	 *            string to be extracted.
	 * @return a string representation of a number.
	 */
	public static synchronized String extractDigit(String str) {
		if (str == null) {
			return null;
		}

		if (validDigitChars == null) {

			validDigitChars = new HashMap<Character, Integer>();

			validDigitChars.put('0', 1);
			validDigitChars.put('1', 1);
			validDigitChars.put('2', 1);
			validDigitChars.put('3', 1);
			validDigitChars.put('4', 1);
			validDigitChars.put('5', 1);
			validDigitChars.put('6', 1);
			validDigitChars.put('7', 1);
			validDigitChars.put('8', 1);
			validDigitChars.put('9', 1);
		}

		StringBuilder sb = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); ++i) {
			if (validDigitChars.containsKey(str.charAt(i))) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	public static int hexStringToInt(String hex) {
		// Left-pads to 8 hex digits before decoding, so "1A" gives 26 and "FFFFFFFF" gives -1.
		// Input longer than 8 characters makes the array size negative and throws.
		String s = new String(new char[8 - hex.length()]).replace('\0', '0');

		ByteBuffer buf = ByteBuffer.wrap(Util.hexStringToByteArray(s + hex));

		return buf.getInt();
	}

	public static long hexStringToLong(String hex) {
		// Same as hexStringToInt, padded to 16 digits for a long.
		String s = new String(new char[16 - hex.length()]).replace('\0', '0');

		ByteBuffer buf = ByteBuffer.wrap(Util.hexStringToByteArray(s + hex));

		return buf.getLong();
	}

	public static String numberToHex(String number, int length) {
		int n = Integer.parseInt(number);
		return numberToHex(n, length);
	}

	public static String numberToHex(int n, int length) {
		// intToHex always yields 8 digits, so a length below 8 never shortens the result. With n
		// 26 and length 10 the result is "000000001A".
		StringBuilder sb = new StringBuilder(length + 1);
		sb.append(Util.intToHex(n));
		while (sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String hexToNumber(String hex) {
		// The hex is treated as character codes in the default charset, so "3132" gives "12".
		byte[] bytes = Util.hexStringToByteArray(hex);
		return new String(bytes);
	}

	/**
	 * Обрабатывает кодировку при получении пути запущенного класса
	 * 
	 * @param cls
	 *            запущенный класс
	 * @return директория, в которой лежит файл.
	 */

	public static String getClassPath(Class<?> cls) {
		String path = cls.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Keeps everything up to the last '/', so a jar location becomes its directory.
		path = path.substring(0, path.lastIndexOf("/") + 1);
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += "/";
		}
		// decode URL-encoded characters of the path
		try {
			// Code source paths are URL-encoded, so for example %20 is turned back into a space
			// here.
			path = java.net.URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
		}
		return path;
	}

	public static int byteArrayToInt(byte[] data) {
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		return wrapped.getInt();
	}

	public static int byteArrayToInt2(byte[] data) {
		ByteBuffer wrapped = ByteBuffer.wrap(data);
		return wrapped.getInt();
	}

	public static byte[] intToByteArray(int i) {
		// ByteBuffer's default order is big-endian, so 258 becomes 00 00 01 02.
		ByteBuffer wrapped = ByteBuffer.allocate(4);
		wrapped.putInt(i);
		return wrapped.array();
	}

	public static String intToHex(int i) {
		return Util.byteArrayToHexString(Util.intToByteArray(i));
	}

	public static void printArray(byte[] data) {
		if (data == null) {
			LOG.info("array is null");
			return;
		}
		for (byte b : data) {
			LOG.info(String.format("0x%02X ", b));
		}
	}

	public static void printHexArray(byte[] data) {
		if (data == null) {
			LOG.info("array is null");
			return;
		}
		LOG.info(Util.byteArrayToHexString(data));
	}

	public static <T> T[] reverseArray(T[] src) {
		int len = src.length;
		T[] dst = Arrays.copyOf(src, len);
		for (int i = len - 1; i >= 0; i--) {
			dst[i] = src[len - i - 1];
		}
		return dst;
	}

	// counts set bits in a 32-bit value
	public static int ones32(int x) {
		x -= ((x >> 1) & 0x55555555);
		x = (((x >> 2) & 0x33333333) + (x & 0x33333333));
		x = (((x >> 4) + x) & 0x0f0f0f0f);
		x += (x >> 8);
		x += (x >> 16);
		// The count is at most 32, which fits in the low 6 bits.
		return (x & 0x0000003f);
	}

	public static boolean isOddParity(byte[] data) {
		for (byte b : data) {
			// A negative byte widens to an int with 24 extra one bits. Since 24 is even, the
			// parity still matches the byte alone: 0x80 counts 25 and stays odd.
			int ones = ones32(b);
			if (ones % 2 == 0) {
				return false;
			}
		}

		return true;
	}

	public static boolean isEvenParity(byte[] data) {
		for (byte b : data) {
			int ones = ones32(b);
			if (ones % 2 == 1) {
				return false;
			}
		}

		return true;
	}

	public static byte[] XOR(byte[] array1, byte[] array2) throws Exception {
		if (array1.length != array2.length) {
			throw new Exception("langth of arrays are not match");
		}

		int length = array1.length;
		byte[] result = new byte[length];

		for (int i = 0; i < length; i++) {
			// The XOR runs on unsigned values, so the result keeps exactly the 8 low bits.
			result[i] = (byte) (((array1[i] & 0x000000FF) ^ (array2[i] & 0x000000FF)) & 0x000000FF);
		}

		return result;
	}

	public static byte[] generateKey(int length) {
		byte[] c = new byte[length];

		random.nextBytes(c);

		// adjust each byte to odd parity
		for (int i = 0; i < length; i++) {
			int ones = ones32(c[i]);
			// Flipping the lowest bit changes the count of ones by exactly one, which turns an
			// even count odd.
			if (ones % 2 != 1) {
				c[i] ^= 1;
			}
		}

		return c;
	}

	/**
	 * concatenates two arrays
	 * 
	 * @param array1
	 *            first array
	 * @param array2
	 *            second array
	 * @return resulted array = first array + second array
	 */
	public static byte[] concatArrays(byte[] array1, byte[] array2) {
		// create new target array
		byte[] tmparray = new byte[array1.length + array2.length];
		// fill it
		System.arraycopy(array1, 0, tmparray, 0, array1.length);
		System.arraycopy(array2, 0, tmparray, array1.length, array2.length);

		return tmparray;
	}

	/**
	 * HEX array of bytes to array of ASCII equivalent 
	 * @param data array of bytes
	 * @return resulted array = array of ASCII equivalent of input array
	 */
	public static byte[] hexToAscii(byte[] data) {
		if (data == null) {
			return null;
		}

		byte[] result = new byte[data.length * 2];

		for (int i = 0; i < data.length; i++) {
			byte l = (byte) (data[i] & 0xF);
			// The shift on a byte sign-extends, so the 0xF mask keeps only the high nibble. 0xA5
			// becomes the ASCII characters 'A' and '5'.
			byte h = (byte) (data[i] >> 4 & 0xF);

			result[i * 2] = (byte) (h < 10 ? h + 0x30 : (h - 10 + 0x41));
			result[i * 2 + 1] = (byte) (l < 10 ? l + 0x30 : (l - 10 + 0x41));
		}

		return result;
	}

	/**
	 * Compares two arrays
	 * @param array1 array1
	 * @param array2 array2
	 * @return true if equals
	 */
	public static boolean compareArrays(byte[] array1, byte[] array2) {
		// Two null arrays count as equal, while null and non-null do not.
		if ((array1 == null) && (array2 == null)) {
			return true;
		} else if ((array1 != null) && (array2 != null)) {
		} else {
			return false;
		}

		if (array1.length != array2.length) {
			return false;
		}

		for (int i = 0; i < array1.length; i++) {
			if (array1[i] != array2[i]) {
				return false;
			}
		}

		return true;
	}

	public static String DEC2HEX(int d) {
		String digits = "0123456789ABCDEF";

		if (d == 0) {
			return "0";
		}
		String hex = "";
		// Only positive values enter the loop, so a negative d returns an empty string.
		while (d > 0) {
			int digit = d % 16;
			hex = digits.charAt(digit) + hex;
			d = d / 16;
		}

		// Pads to an even number of digits: 10 gives "0A", and 255 gives "FF".
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}

		return hex;
	}

	public static short getShort(byte[] data, int offset) {
		// Reads two big-endian bytes at offset, so 0x01 0x02 gives 258. Values from 0x8000 upward
		// wrap to negative shorts.
		return (short) ((data[offset] & 0xff) * 256 + (data[offset + 1] & 0xff));
	}

	/**
	 * 
	 * @param in
	 *  source string; null is treated as an empty string
	 * @param length
	 *  resulting string length
	 * @param left 
	 *  if true symbols will be added to the string before string to increase the string length to designed value;
	 *  if false - after.
	 * @param symbol
	 *  fill symbol
	 * @return
	 *  the filled string
	 */
 	public static String fillString(String in, int length, boolean left, Character symbol) {
		StringBuilder builder = new StringBuilder(length);
		int charCnt = 0;
		int i = 0;

		// A null input yields length fill symbols. A longer input throws rather than being cut.
		// With "7", length 3, left true and '0', the result is "007".
		if (in == null) {
			charCnt = length;
		} else {
			if (length < in.length()) {
				throw new IllegalArgumentException("Input string length more then result length");
			}
			charCnt = length - in.length();
		}
		
		if (!left) {
			if (in != null) {
				builder.append(in);
			}
			for (i = 0; i < charCnt;  i++) {
					builder.append(symbol);
			}
		} else {
			for (i = 0; i < charCnt; i++) {
					builder.append(symbol);
			}
			if (in != null) {
				builder.append(in);
			}
		}
		return builder.toString();
	}
}
