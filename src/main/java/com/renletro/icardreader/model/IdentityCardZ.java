/*
 * Holds a read ID card as public fields: the resident card's, the foreign permanent resident
 * card's, and the raw bytes and text. The static extract method decodes one fixed-width UTF-16LE
 * field. extractFPRIDInfo applies it at the foreign card's offsets, and IdCardParser applies it at
 * the resident card's offsets, both filling the same map keys. formatBirth and formatPeriod
 * reshape eight-digit dates for display and pass any other text through unchanged.
 */
package com.renletro.icardreader.model;

import com.renletro.util.IdCardParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/** An ID card as read: the resident card's fields, the foreign permanent resident card's, and the raw text. */
public class IdentityCardZ {
	/**
	 * Every card text field is UTF-16LE, two bytes per character, which is why all offsets and
	 * lengths below are even.
	 */
	private static final Charset UTF_16LE = Charset.forName("UTF-16LE");

	public String name;
	public String sex;
	public String ethnicity;
	public String birth;
	public String birthPrim;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	public String periodStart;
	public String periodEnd;
	public String periodPrim;
	public byte[] avatar;
	public String dn;
	public String UUID;
	public String nfcSignature;
	public String timeTag;

	public String idType;
	public String englishName;
	public String chineseName;
	public String nationality;
	public String authorityCode;
	public String issuanceDate;
	public String expiryDate;

	public String originalString;
	public byte[] originalBytes;
	public String originalStringNotDecode;
	public byte[] originalBytesNotDecode;

	/** "19900102" as "1990年01月02日"; text that is no date is kept. */
	public String formatBirth(String birth) {
		if (!isDate(birth)) {
			return birth;
		}
		return birth.substring(0, 4) + "年" + birth.substring(4, 6) + "月" + birth.substring(6) + "日";
	}

	/** "20100101", "20300101" as "2010.01.01-2030.01.01"; an end that is no date, such as 长期, is kept. */
	public String formatPeriod(String from, String to) {
		return dotted(from) + "-" + dotted(to);
	}

	private static String dotted(String date) {
		if (!isDate(date)) {
			return date;
		}
		return date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6);
	}

	private static boolean isDate(String text) {
		// Requires exactly eight ASCII digits. "1990-01-02", a seven-digit value and null all
		// fail, so callers return the input unchanged, and null stays null.
		return text != null && text.matches("\\d{8}");
	}

	/** The trimmed UTF-16LE text of {@code length} bytes at {@code offset}. */
	public static String extract(byte[] bytes, int offset, int length) {
		// offset and length count bytes, not characters: 30 bytes decode to 15 characters. trim()
		// then strips characters up to U+0020 at both ends, which covers space and NUL padding. A
		// range past the array's end throws.
		return new String(bytes, offset, length, UTF_16LE).trim();
	}

	/** The fields of the foreign permanent resident card (type "I"). */
	public static Map<String, String> extractFPRIDInfo(byte[] details, Map<String, String> fields) {
		// With a caller's map, the fields are added to it and overwrite any existing values under
		// the same keys.
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// The name here takes 120 bytes (60 characters), unlike IdCardParser.parse, which reads
		// the name from 30 bytes at the same offset.
		fields.put("ID_NAME", extract(details, 0, 120));
		fields.put("ID_GENDER_NAME", IdCardParser.genderName(extract(details, 120, 2)));
		fields.put("ID_NUMBER", extract(details, 122, 30));
		fields.put("ID_NATION_NAME", extract(details, 152, 6));
		fields.put("ID_CHINESE_NAME", extract(details, 158, 30));
		fields.put("ID_VALID_FROM", extract(details, 188, 16));
		fields.put("ID_VALID_TO", extract(details, 204, 16));
		fields.put("ID_BIRTHDAY", extract(details, 220, 16));
		// Bytes 236 to 239 are skipped and nothing past byte 247 is read, so details must hold at
		// least 248 bytes or extract throws.
		fields.put("ID_ASSIGN_ORG", extract(details, 240, 8));
		return fields;
	}
}
