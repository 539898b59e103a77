package ru.galtatra.common.tlv;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.galtatra.common.HexString;

public class TLVHelper {
	private static final Logger LOG = LoggerFactory.getLogger(TLVHelper.class);

	/**
	 * Получить тэг по дереву тэгов.
	 * @param tlv_string тэг от того откуда пляшем
	 * @param chain дерево тэгов по которому спускаемся.
	 * @return Возвращает TLV тлв тэга как hex строка, или null если тэг по дереву не найден
	 * <br>Например
	 * <br>chain "55 4F" гне тэг 55 вложен тэг 4F, а в нем мы и находимся
	 * <br>или
	 * <br>chain "9F42 9F43" где я нахожусь в тэге 9F42 а мне нужно достать дочерний тэг 9F43
	 */
	public static String getTagByChain(String tlv_string, String chain) {
		//55F75428xx...
		byte[] tlv_bytes = HexString.parseHexString(tlv_string);
		// Parts separated by spaces become the levels of the chain, outermost first.
		List<byte[]> tags = stringChainToByteArrayList(chain);
		byte[] val = getTagByChain(tlv_bytes, tags);
		return val != null ? HexString.hexify(val) : null;
	}

	/**
	 * Получить тэг по дереву тэгов.
	 * @param tlv_binary тэг от того откуда пляшем, юинарный
	 * @param tags_chain дерево тэгов по которому спускаемся.
	 * @return Возвращает TLV тлв тэга как массив байт, или null если тэг по дереву не найден
	 * <br>Например
	 * <br>chain "55 4F" гне тэг 55 вложен тэг 4F, а в нем мы и находимся
	 * <br>или
	 * <br>chain "9F42 9F43" где я нахожусь в тэге 9F42 а мне нужно достать дочерний тэг 9F43
	 */
	public static byte[] getTagByChain(byte[] tlv_binary, List<byte[]> tags_chain) {
		//55F75428xx...
		byte[] current_data = tlv_binary;
		// Each level searches inside the full TLV found at the previous level, tag included. An
		// empty chain returns the input unchanged.
		for (byte[] b_tag : tags_chain) {
			TLV tlv = new TLV(current_data);
			Tag tag = new Tag(b_tag);
			//пробую получить тэг n уровня вложенности
			TLV tlv_cursor = tlv.findTag(tag, null);
			if (tlv_cursor == null) {
				return null;
			} else {
				// The whole TLV (tag, length and value) is carried forward, not just the value, so
				// the next level can parse it again.
				current_data = tlv_cursor.toBinary();
			}
		}
		// This is the complete TLV of the last tag in the chain. Use getTagValueByChain to get
		// only its value.
		return current_data;
	}


	public static byte[] getTagValueByChain(byte[] tlv_binary, List<byte[]> tags_chain) {
		byte[] tlv_tag = getTagByChain(tlv_binary, tags_chain);
		if (tlv_tag == null) return null;

		return getTlvValue(tlv_tag);
	}

	public static String getTagValueByChain(String tlv_string, String tags_chain) {
		//55XX...
		String tlv_tag = getTagByChain(tlv_string, tags_chain);
		if (tlv_tag == null) return null;

		return getTlvValue(tlv_tag);
	}

	/**
	 * "9F1F 9F1F 9F1F" превращается в {hex:9F1F, hex:9F1F, hex:9F1F}
	 */
	public static List<byte[]> stringChainToByteArrayList(String chain) {
		// Splitting is on single spaces, so repeated spaces produce empty parts, which are
		// skipped. For example "55  4F" still gives two tags. A null chain throws
		// NullPointerException.
		String s_tags[] = chain.split(" ");
		List<byte[]> tags = new ArrayList<>();

		for (int i=0; i<s_tags.length; i++) {
			String s_tag = s_tags[i].trim();
			if (s_tag == null || s_tag.length() <=0) {
				continue;
			}
			byte[] b = HexString.parseHexString(s_tag);
			tags.add(b);
		}

		return tags;
	}

	/**
	 * Получить данные TLV .
	 * @return строка с содержымым тэга
	 */
	public static String getTlvValue(String tlv_string) {
		byte[] tlv_binary = HexString.parseHexString(tlv_string);
		byte[] data = getTlvValue(tlv_binary);
		return HexString.hexify(data);
	}

	/**
	 * Получить данные TLV
	 * @return данные тэга
	 */
	public static byte[] getTlvValue(byte[] tlv_binary) {
		TLV tlv = new TLV(tlv_binary);
		return tlv.valueAsByteArray();
	}

	/**
	 * Получить номер тэга.
	 */
	public static int getTlvTagNumber(int tag){
		// Takes the low five bits of the first tag byte. For example 0x9F & 0x1F = 0x1F, which
		// marks a tag that continues into further bytes.
		return tag & 0x1F;
	}

	public static byte getTlvTagClass(int tag){
		// Expects the first tag byte (0..0xFF). For 0x9F the class is 2; higher bits of a larger
		// int would also be kept.
		return (byte)(tag >> 6);
	}

	public static boolean getTlvTagIsConstructed(int tag){
		// Bit 0x20 marks a constructed tag. For example 0x70 gives true and 0x5A gives false.
		return (tag & 0x20) != 0;
	}

	/**
	 * Прочитать значение тэга по пути тегов и преобразовать его в строку.
	 * @param tlv_bytes тлв
	 * @param tags путь до тэга
	 */
	public static String parseTlvAsUTF8String(byte[] tlv_bytes, String tags) {
		String val = null;
		byte[] tag_val = TLVHelper.getTagValueByChain(tlv_bytes, TLVHelper.stringChainToByteArrayList(tags));
		if (tag_val == null) return null;

		try {
			// UTF-8 is always supported by the JVM, so the catch branch is not reached in
			// practice.
			val = new String(tag_val, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("parseTlvAsUTF8String failed", e);
		}
		return val;
	}
	/**
	 * Прочитать значение тэга по пути тегов как один байт.
	 * @param tlv_bytes тлв
	 * @param tags путь до тэга
	 */
	public static byte parseTlvAsByte(byte[] tlv_bytes, String tags) {
		byte[] tag_val = TLVHelper.getTagValueByChain(tlv_bytes, TLVHelper.stringChainToByteArrayList(tags));
		// A missing tag and a value that is not exactly one byte both give 0, so the caller cannot
		// tell these apart from a real zero.
		return tag_val != null && tag_val.length == 1 ? tag_val[0] : 0;
	}
	public static byte[] parseTlvAsByteArray(byte[] tlv_bytes, String tags) {
		return TLVHelper.getTagValueByChain(tlv_bytes, TLVHelper.stringChainToByteArrayList(tags));
	}

	/**
	 * Прочитать дату по пути тэгов.
	 *
	 * @param tlv_bytes БЭР ТЛВ обьект
	 * @param tags - путь тэгов,например "DD DF"
	 * @return Найденую дату в виде Date, или null если тэг не найден или не удалось распарсить
	 */
	public static Date parseTlvAsDate(byte[] tlv_bytes, String tags) {
		byte[] tag_val = TLVHelper.getTagValueByChain(tlv_bytes, TLVHelper.stringChainToByteArrayList(tags));
		if (tag_val == null) return null;

		// Each byte holds two decimal digits, so four bytes give the eight characters that
		// "ddMMyyyy" expects. The spaces are removed in case hexify separates bytes.
		String s_tag_val = HexString.hexify(tag_val);
		s_tag_val = s_tag_val.replace(" ", "");

		SimpleDateFormat parserSDF = new SimpleDateFormat("ddMMyyyy");
		Date val = null;
		try {
			val = parserSDF.parse(s_tag_val);
		} catch (ParseException e) {
			LOG.error("parseTlvAsDate failed", e);
		}
		return val;
	}


	/**
	 * Прочитать short по пути тэгов.
	 * @param tlv_bytes тлв
	 * @param tags путь до тэга
	 */
	public static short parseTlvAsShort(byte[] tlv_bytes, String tags) {
		byte[] tag_val = TLVHelper.getTagValueByChain(tlv_bytes, TLVHelper.stringChainToByteArrayList(tags));
		short val = 0;
		if (tag_val != null && tag_val.length == 2) {
			// Low byte first. For example 34 12 gives 0x1234 = 4660. Any length other than 2 gives
			// 0.
			val = ByteBuffer.wrap(tag_val).order(ByteOrder.LITTLE_ENDIAN).getShort();
		}
		return val;
	}

}
