/*
 * Accepts a password only if it contains no CJK ideograph in the range U+4E00 to U+9FA5 and
 * CommonUtil.getStrLength returns 6 to 16 inclusive.
 */
package com.garteno.yarnstreet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字段验证类
 */
public class FieldChecker {

	public static boolean validatePassword(String str) {
		boolean result;
		String validateStr = "[\u4e00-\u9fa5]+";
		result = !subMatcher(validateStr, str);

		if (result) {
			int strLength = CommonUtil.getStrLength(str);

			if (strLength < 6 || strLength > 16) {
				result = false;
			}
		}

		return result;
	}
	
	private static boolean subMatcher(String reg, String string) {
        Pattern pattern = Pattern.compile(reg); 
        Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }
}
