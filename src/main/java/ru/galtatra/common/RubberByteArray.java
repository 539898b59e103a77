/*
 * Growable byte buffer: every Add overload turns its value into bytes and ends in Add(byte[], int,
 * int), which enlarges the array by copying and appends; get returns a copy.
 */
package ru.galtatra.common;

import java.util.Arrays;

public class RubberByteArray {

	private byte[] array;

	public RubberByteArray() {
		array = new byte[0];
	}

	public RubberByteArray(String s) {
		array = s.getBytes();
	}

	public RubberByteArray(byte[] byteArray) {
		array = Arrays.copyOf(byteArray, byteArray.length);
	}

	public void Add(String s) {
		if (s != null) {
			Add(s.getBytes());
		}
	}

	public void Add(char c) {
		Add(new String(new char[] { c }));
	}

	public void Add(byte b) {
		Add(new byte[] { b });
	}

	public void Add(byte[] byteArray) {
		if ((byteArray == null) || (byteArray.length == 0))
			return;
		Add(byteArray, 0, byteArray.length);
	}

	/**
	 * Appends four big-endian bytes through an 8-digit hex string, e.g. 258 becomes "00000102" and
	 * then 00 00 01 02.
	 */
	public void Add(int number) {
		Add(Util.hexStringToByteArray(String.format("%08X", number)));
	}

	public void Add(short number) {
		Add(Util.hexStringToByteArray(String.format("%04X", number)));
	}

	public void Add(byte[] byteArray, int offset, int size) {
		// A range running past the end of byteArray is silently dropped, not partly appended.
		if ((byteArray == null) || (byteArray.length < offset + size))
			return;

		int oldSize = array.length;
		int newSize = oldSize + size;
		array = Arrays.copyOf(array, newSize);
		System.arraycopy(byteArray, offset, array, oldSize, size);
	}

	public byte[] get() {
		return Arrays.copyOf(array, array.length);
	}

}
