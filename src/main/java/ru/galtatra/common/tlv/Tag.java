package ru.galtatra.common.tlv;

import java.util.Arrays;

/**
 * BER-TLV tag: the tag bytes as they stand in the data.
 */
public class Tag {
	private final byte[] bytes;

	public Tag(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	/**
	 * Bit 0x20 of the first byte marks a constructed tag, whose value holds other TLVs.
	 */
	public boolean isConstructed() {
		return (bytes[0] & 0x20) != 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
