package ru.galtatra.common.tlv;

import java.util.ArrayList;
import java.util.Iterator;

import ru.galtatra.common.Util;

/**
 * Class to parse BER TLV data
 *
 */
public class TlvParser {

    /**
     * Static state shared by every call to find. offset is the running counter and tagOffset is
     * the value recorded at the last match. Call setOffset before a new search.
     */
    private static int offset = 0;
    private static int tagOffset = 0;

    /**
     * Returns the offset recorded at the last match since setOffset (0 if none), not the running
     * counter that setOffset changes.
     */
    public static int getOffset() {
        return tagOffset;
    }

    public static void setOffset(int val) {
        offset = val;
        tagOffset = 0;
    }

    public boolean isConstructed() {
        return isConstructed;
    }

    private static byte ConstructedMask = 0x20;
    private static byte TagMask = 0x1F;

    private boolean isConstructed;
    private byte[] tag;
    private int length;
    private byte[] value;
    private ArrayList<TlvParser> children;

    public byte[] getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    /**
     * Uses the same length-of-length rule as write(): one byte up to 0x7F, two bytes (0x81 nn) up
     * to 0xFF; above that, as read() takes it, three bytes (0x82 nn nn).
     */
    private int getTotalLength() {
        int lengthOfLength = 0;
        if (this.length == 0) {
            lengthOfLength = 1;
        } else if (this.length > 0 && this.length <= 0x7F) {
            lengthOfLength = 1;
        } else if (this.length <= 0xFF) {
            lengthOfLength = 2;
        } else if (this.length <= 0xFFFF) {
            lengthOfLength = 3;
        }
        return this.tag.length + lengthOfLength + this.length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public ArrayList<TlvParser> getChildren() {
        return children;
    }

    /**
     * Simple constructor
     */
    public TlvParser() {
        this.tag = null;
        this.value = null;
        this.children = null;
    }

    public TlvParser(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
        isConstructed = false;
        length = value.length;
        this.children = null;

    }
    /**
     * The length is the sum of the children's encoded sizes, so the children must be complete
     * before this is built.
     */
    public TlvParser(byte[] tag, ArrayList<TlvParser> innerTags) {
        this.tag = tag;
        this.value = null;
        isConstructed = true;
        int _length = 0;
        for(TlvParser child : innerTags)
            _length += child.getTotalLength();
        length = _length;
        this.children = innerTags;
    }

    /**
     * Parse input hex data and return list of objects that describes TLV data
     *
     * @param berTlvData hex string
     * @throws Exception
     */
    public static ArrayList<TlvParser> read(String berTlvData) throws Exception {
        byte[] berTlvArray = Util.hexStringToByteArray(berTlvData);
        return read(berTlvArray);
    }

    /**
     * Parse input data and return list of objects that describes TLV data
     *
     * @param berTlvData byte array
     * @throws Exception
     */
    public static ArrayList<TlvParser> read(byte[] berTlvData) throws Exception {
        if (berTlvData == null) {
            throw new Exception("BER-TLB block is null");
        }
        ArrayList<TlvParser> objects;
        objects = new ArrayList<>();
        byte[] value = null;

        int tlvLength = berTlvData.length;
        int currPos = 0;

        try {
            do {
                TlvParser newObject;
                newObject = new TlvParser();
                // A 0x00 byte reads as a one-byte tag 0x00, which is treated below as padding
                // rather than a TLV.
                int tagLength = newObject.readTag(berTlvData, currPos);
                if (isArrayFullOf(newObject.tag, 0x00, 0x00)) {
                    currPos++;
                    //skip 0x00 symbols before start processing
                    while (currPos < tlvLength && berTlvData[currPos] == (byte) 0x00) {
                        if (++currPos == tlvLength) {
                            break;
                        }
                    }
                } else {
                    //if tag has correct format -- process tag length
                    currPos += tagLength;
                    int lengthOfLength = newObject.readLength(berTlvData, currPos);
                    currPos += lengthOfLength;
                    value = null;
                    // A zero length leaves value null, both for primitive tags and for constructed
                    // ones (which then get an empty list of children).
                    if (newObject.length > 0) {
                        value = new byte[newObject.length];
                        System.arraycopy(berTlvData, currPos, value, 0, newObject.length);
                    }
                    if (newObject.isConstructed) {
                        if (value != null) {
                            // Constructed values are parsed again as a sequence of TLVs. Their
                            // value field stays null and the content lives only in children.
                            newObject.children = read(value);
                        } else {
                            newObject.children = new ArrayList<>();
                        }
                        objects.add(newObject);
                        currPos += newObject.length;
                    } else {
                        newObject.value = value;
                        objects.add(newObject);
                        currPos += newObject.length;
                    }
                }
            } while (tlvLength > currPos);
        } catch (Exception ex) {
            // Any failure, including truncated input that runs past the array end, is reported
            // with this single message and the cause is not attached.
            throw new Exception("Obtained TLV data is not valid.");
        }

        return objects;
    }

    public byte[] write() throws Exception {
        byte[] tag = getTag();
        byte[] innerData = getInnerData();

        int dataLength;
        if (innerData != null) {
            dataLength = innerData.length;
        } else {
            dataLength = 0;
        }

        int lengthOfLength;
        byte[] lengthBytes;
        // Length encoding: 0..0x7F is one byte, 0x80..0xFF is 0x81 followed by the byte (for
        // example 200 -> 81 C8), and anything larger is rejected.
        if (dataLength == 0) {
            lengthOfLength = 1;
            lengthBytes = new byte[]{0x00};
        } else if (dataLength > 0 && dataLength <= 0x7F) {
            lengthOfLength = 1;
            lengthBytes = new byte[lengthOfLength];
            lengthBytes[0] = (byte) dataLength;
        } else if (dataLength <= 0xFF) {
            lengthOfLength = 2;
            lengthBytes = new byte[lengthOfLength];
            lengthBytes[0] = (byte) 0x81;
            lengthBytes[1] = (byte) dataLength;
        } else {
            throw new Exception("Unexpected tag with length > 255");
        }

        byte[] result = new byte[tag.length + lengthOfLength + dataLength];
        int pos = 0;
        System.arraycopy(tag, 0, result, pos, tag.length);
        pos += tag.length;
        if (lengthBytes != null) {
            System.arraycopy(lengthBytes, 0, result, pos, lengthOfLength);
        }
        pos += lengthOfLength;
        if (innerData != null) {
            System.arraycopy(innerData, 0, result, pos, dataLength);
        }
        return result;
    }

    public byte[] getInnerData() throws Exception {
        byte[] data;
        if (this.isConstructed) {
            ArrayList<byte[]> dataList = new ArrayList<>();
            int len = 0;
            // Children are written first so their encoded sizes are known before the buffer is
            // allocated.
            for (TlvParser tlv : getChildren()) {
                byte[] innerData = tlv.write();
                len += innerData.length;
                dataList.add(innerData);
            }
            data = new byte[len];
            int iPos = 0;
            for (byte[] iData : dataList) {
                System.arraycopy(iData, 0, data, iPos, iData.length);
                iPos += iData.length;
            }

        } else {
            data = this.getValue();
        }
        return data;
    }

    private int readTag(byte[] berTlvData, int startPos) {
        int currPos = startPos;
        if ((berTlvData[currPos] & ConstructedMask) == ConstructedMask) {
            //6th bit in character is set -- constructed data
            this.isConstructed = true;
        } else {
            this.isConstructed = false;
        }

        // When all low five bits are set, the tag is taken as exactly two bytes (for example 9F
        // 02). Longer tags are not read.
        if ((berTlvData[currPos] & TagMask) == TagMask) {
            //5th-1st bits in character are set -- at least two bytes for tag
            this.tag = new byte[2];
            this.tag[0] = berTlvData[currPos];
            this.tag[1] = berTlvData[currPos + 1];
            currPos += 2;
        } else {
            this.tag = new byte[1];
            this.tag[0] = berTlvData[currPos];
            currPos++;
        }

        return currPos - startPos;
    }

    private int readLength(byte[] berTlvData, int startPos) {
        int currPos = startPos;
        int lengthOfLength;
        int length;
        short mostSignByte = (short) (berTlvData[currPos] & 0xFF);
        // Short form: bit 0x80 clear means the byte itself is the length. For example 0x25 gives
        // 37, and one byte is consumed.
        if ((mostSignByte & 0x80) == 0) {
            length = mostSignByte & 0x7F;
            lengthOfLength = 1;
        } else {
            currPos++;
            // Long form: the low seven bits give the count of length bytes that follow,
            // big-endian. For example 82 01 2C gives 300, and three bytes are consumed.
            lengthOfLength = mostSignByte & 0x7F;
            byte[] lengthArr;
            lengthArr = new byte[lengthOfLength];
            System.arraycopy(berTlvData, currPos, lengthArr, 0, lengthOfLength);
            length = lengthArr[0] & 0xFF;
            for (int i = 1; i < lengthOfLength; i++) {
                length <<= 8;
                length += lengthArr[i] & 0xFF;
            }
            lengthOfLength++;
        }
        this.length = length;
        return lengthOfLength;
    }

    /**
     * Returns true for an empty array or when every byte from pos on equals val.
     */
    private static boolean isArrayFullOf(byte[] b, int val, int pos) {
        if (pos >= b.length) {
            return true;
        } else {
            return b[pos] == val ? isArrayFullOf(b, val, pos + 1) : false;
        }
    }

    public static void find(ArrayList<TlvParser> list, String tag) throws Exception {

        Iterator<TlvParser> iterator = list.iterator();
        while (iterator.hasNext()) {
            TlvParser item = iterator.next();

            if (item.getValue() != null) {
                offset += item.getValue().length;
                if (Util.byteArrayToHexString(item.getValue()).equals(tag)) {
                    tagOffset = offset;
                    break;
                }
            }

            // Adds the tag size and a one- to three-byte length size, chosen from the item's content
            // length, to the running offset.
            offset += item.getTag().length;

            if (item.getLength() <= 0x7F) {
                offset += 1;
            } else if (item.getLength() <= 0xFF) {
                offset += 2;
            } else if (item.getLength() <= 0xFFFF) {
                offset += 3;
            }

            // Recurses into children with the same static counter, so the offset keeps
            // accumulating across nesting levels.
            if (item.getChildren() != null) {
                find(item.getChildren(), tag);
            }
        }
    }
}
