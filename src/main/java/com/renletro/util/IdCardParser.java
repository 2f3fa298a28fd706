/*
 * Splits the resident ID card's 256-byte UTF-16LE text into named fields in a map, turning the
 * gender and nation codes into names. Each field sits at a fixed byte offset and is decoded and
 * trimmed by IdentityCardZ.extract. IdentityCardZ.extractFPRIDInfo uses the same keys and
 * genderName for the foreign card's layout.
 */
package com.renletro.util;

import com.renletro.icardreader.model.IdentityCardZ;

import java.util.HashMap;
import java.util.Map;

/** The 256-byte UTF-16LE text of the resident ID card. */
public class IdCardParser {
	/** Nation names by their GB 3304 code, 01 to 56. */
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
			"朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
			"拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
			"毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
			"保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	public static Map<String, String> parse(byte[] details, Map<String, String> fields) {
		// With a caller's map, the fields are added to it and overwrite any values under the same
		// keys.
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// In characters the fields are 15 name, 1 gender, 2 nation, 8 birth date, 35 address, 18
		// number, 15 authority, then 8 and 8 for validity. That totals 220 bytes, leaving bytes
		// 220 to 255 unread.
		fields.put("ID_NAME", IdentityCardZ.extract(details, 0, 30));
		fields.put("ID_GENDER_NAME", genderName(IdentityCardZ.extract(details, 30, 2)));
		fields.put("ID_NATION_NAME", nationName(IdentityCardZ.extract(details, 32, 4)));
		fields.put("ID_BIRTHDAY", IdentityCardZ.extract(details, 36, 16));
		fields.put("ID_ADDRESS", IdentityCardZ.extract(details, 52, 70));
		fields.put("ID_NUMBER", IdentityCardZ.extract(details, 122, 36));
		fields.put("ID_ASSIGN_ORG", IdentityCardZ.extract(details, 158, 30));
		fields.put("ID_VALID_FROM", IdentityCardZ.extract(details, 188, 16));
		fields.put("ID_VALID_TO", IdentityCardZ.extract(details, 204, 16));
		return fields;
	}

	/** 1 男, 2 女; any other code is kept as it is. */
	public static String genderName(String code) {
		return "1".equals(code) ? "男" : "2".equals(code) ? "女" : code;
	}

	private static String nationName(String code) {
		try {
			// "01" parses to 1 and gives NATIONS[0]. "00" and "57" fall outside 1 to 56 and are
			// returned unchanged. An empty or non-numeric code throws NumberFormatException and is
			// also returned unchanged.
			int index = Integer.parseInt(code);
			if (index >= 1 && index <= NATIONS.length) {
				return NATIONS[index - 1];
			}
		} catch (NumberFormatException e) {
			// not a number: kept as it is
		}
		return code;
	}
}
