package ru.galtatra.common.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV tree. A constructed TLV holds the TLVs of its value as children.
 */
public class TLV {
	private final Tag tag;
	private final byte[] value;
	private final byte[] binary;
	private final List<TLV> children = new ArrayList<>();

	/**
	 * Parses the TLV at the start of the data; bytes after it are ignored.
	 */
	public TLV(byte[] data) {
		this(data, 0);
	}

	private TLV(byte[] data, int offset) {
		int pos = offset;
		// A low tag number of 0x1F means the tag goes on while bit 8 of the next byte is set.
		if ((data[pos++] & 0x1F) == 0x1F) {
			while ((data[pos++] & 0x80) != 0) {
			}
		}
		tag = new Tag(Arrays.copyOfRange(data, offset, pos));

		int len = data[pos++] & 0xFF;
		if ((len & 0x80) != 0) {
			// Long form: the low bits give the number of length bytes that follow.
			int count = len & 0x7F;
			len = 0;
			for (int i = 0; i < count; i++) {
				len = (len << 8) | (data[pos++] & 0xFF);
			}
		}
		if (pos + len > data.length) {
			throw new IllegalArgumentException("TLV value runs past the end of the data");
		}
		value = Arrays.copyOfRange(data, pos, pos + len);
		binary = Arrays.copyOfRange(data, offset, pos + len);

		if (tag.isConstructed()) {
			int childOffset = 0;
			while (childOffset < value.length) {
				TLV child = new TLV(value, childOffset);
				children.add(child);
				childOffset += child.binary.length;
			}
		}
	}

	/**
	 * @return length of the value
	 */
	public int length() {
		return value.length;
	}

	public byte[] valueAsByteArray() {
		return value.clone();
	}

	/**
	 * @return tag, length and value
	 */
	public byte[] toBinary() {
		return binary.clone();
	}

	/**
	 * Depth-first search of the tree rooted at this TLV, this TLV included.
	 *
	 * @param tag    tag to find
	 * @param cursor the search starts after this TLV of the tree; from the start when null
	 * @return the first TLV with the tag, or null
	 */
	public TLV findTag(Tag tag, TLV cursor) {
		List<TLV> walk = new ArrayList<>();
		collect(walk);
		int start = cursor == null ? 0 : walk.indexOf(cursor) + 1;
		for (int i = start; i < walk.size(); i++) {
			if (walk.get(i).tag.equals(tag)) {
				return walk.get(i);
			}
		}
		return null;
	}

	private void collect(List<TLV> walk) {
		walk.add(this);
		for (TLV child : children) {
			child.collect(walk);
		}
	}
}
