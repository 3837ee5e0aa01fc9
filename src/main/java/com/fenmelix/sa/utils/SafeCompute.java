/*
 * Null-tolerant arithmetic on boxed Double and Integer values, plus conversion between numbers and
 * Chinese uppercase money text. Most arithmetic methods treat a null operand as zero, and several
 * go through BigDecimal to avoid binary rounding noise. convertChinese writes each integer digit
 * with a place unit from getCarry, then collapses runs of zeros by repeated replacement.
 * convertDoubleByChinese reverses this by splitting the text into 万亿/亿/万/元 sections and scaling
 * each one. Both directions use the digit and unit arrays through index lookups, and the percent
 * helpers build on setScale.
 */
package com.fenmelix.sa.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 安全的运算类：解决精度丢失
 */
public class SafeCompute {
	/**
	 * Integer rounding codes copied from BigDecimal, passed as the roundingMode argument of
	 * setScale(Double, int, int).
	 */
	public final static int ROUND_UP = BigDecimal.ROUND_UP;
	public final static int ROUND_DOWN = BigDecimal.ROUND_DOWN;
	public final static int ROUND_CEILING = BigDecimal.ROUND_CEILING;
	public final static int ROUND_FLOOR = BigDecimal.ROUND_FLOOR;
	//四舍五入
	public final static int ROUND_HALF_UP = BigDecimal.ROUND_HALF_UP;
	//五舍六入
	public final static int ROUND_HALF_DOWN = BigDecimal.ROUND_HALF_DOWN;
	public final static int ROUND_HALF_EVEN = BigDecimal.ROUND_HALF_EVEN;
	public final static int ROUND_UNNECESSARY = BigDecimal.ROUND_UNNECESSARY;
	
	/**
	 * Each index equals its digit's value: getMny looks a word up by the parsed digit, and
	 * getDouble returns the matching index as the number.
	 */
	public final static String[] CHINESE_MNY = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
	
	/**
	 * Shared zero that getZeroValue creates on first use and then returns for null operands.
	 */
	public static Double  ZERO_VLAUE= null;
	
	/**
	 * Indices used by the code: 1 亿, 2 万, 3 仟, 4 佰, 5 拾, 6 元, 7 角, 8 分, 9 整; getCarry never
	 * returns index 0.
	 */
	public static final String[] CHINESE_CARRY = { "兆", "亿", "万", "仟", "佰", "拾", "元", "角", "分" ,"整"};
	
	/**
	 * Description 求绝对值
	 * @Param [n1]
	 * @Return java.lang.Double
	 */
	public static Double abs (Double n1) {
		if (n1 == null) {
			return getZeroValue();
		}
		// A value not above zero is multiplied by -1, so -0.0 comes back as 0.0.
		return n1.doubleValue() > 0 ? n1.doubleValue() : n1.doubleValue() * (-1);
	}
	
	/**
	 * Description 比较大小
	 *      n1 > n2   return 1
	 *      n1 = n2   return 0
	 *      n1 < n2   return -1
	 * @Param [n1, n2]
	 * @Return int
	 */
	public static int compare (Double n1, Double n2) {
		if (n1 == null) {
			n1 = getZeroValue();
		}
		if (n2 == null) {
			n2 = getZeroValue();
		}
		// Double.compareTo orders -0.0 below 0.0 and ranks NaN above every other value, unlike the
		// primitive operators used in max and min.
		return n1.compareTo(n2);
	}
	
	/**
	 * Description 判定两数是否相等
	 * @Param [n1, n2]
	 * @Return boolean
	 */
	public static boolean isEqual (Double n1, Double n2) {
		if (n1 == null) {
			n1 = getZeroValue();
		}
		if (n2 == null) {
			n2 = getZeroValue();
		}
		// Uses the same compareTo rule, so 0.0 and -0.0 are not equal here.
		if (n1.compareTo(n2) != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Description 返回较大值
	 * @Param [n1, n2]
	 * @Return java.lang.Double
	 */
	public static Double max (Double n1, Double n2) {
		if (n1 == null) {
			n1 = getZeroValue();
		}
		if (n2 == null) {
			n2 = getZeroValue();
		}
		// On a tie, n1 is returned.
		if (n1 >= n2) {
			return n1;
		}
		return n2;
	}
	
	/**
	 * Description 返回较小值
	 * @Param [n1, n2]
	 * @Return java.lang.Double
	 */
	public static Double min (Double n1, Double n2) {
		if (n1 == null) {
			n1 = getZeroValue();
		}
		if (n2 == null) {
			n2 = getZeroValue();
		}
		// On a tie, n1 is returned.
		if (n1 > n2) {
			return n2;
		}
		return n1;
	}
	
	/**
	 * Description 取反
	 * @Param [n1]
	 * @Return java.lang.Double
	 */
	public static Double minus (Double n1) {
		if (n1 == null) {
			return getZeroValue();
		}
		return n1 * (-1);
	}
	
	/**
	 * 两数相加
	 */
	public static Double add (Double d1, Double d2) {
		d1 = d1 != null ? d1 : new Double(0);
		d2 = d2 != null ? d2 : new Double(0);
		Double result = d1 + d2;
		// Turns a -0.0 sum, such as -0.0 + -0.0, into 0.0.
		if (result.doubleValue() == 0) {
			return 0.0;
		}
		return result;
	}

	/**
	 * 两数相加
	 */
	public static Double accurateAdd (Double d1, Double d2) {
		// There is no null check, so a null operand throws NullPointerException when unboxed.
		// Double.toString gives the shortest decimal form, so 0.1 + 0.2 adds up to 0.3 rather than
		// 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(d1.doubleValue()));
		BigDecimal b2 = new BigDecimal(Double.toString(d2.doubleValue()));
		return b1.add(b2).doubleValue();
	}
	
	/**
	 * 两数相加
	 */
	public static Integer add (Integer d1, Integer d2) {
		d1 = d1 != null ? d1 : new Integer(0);
		d2 = d2 != null ? d2 : new Integer(0);
		// int addition wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
		Integer result = d1.intValue() + d2.intValue();
		if (result.intValue() == 0) {
			return 0;
		}
		return result;
	}
	
	/**
	 * 两数相除(被除数，除数)
	 */
	public static Double div (Double d1, Double d2) {
		d1 = d1 != null ? d1 : getZeroValue();
		d2 = d2 != null ? d2 : getZeroValue();
		// A null or zero divisor yields null instead of an infinity, so callers must handle a null
		// result.
		if(isEqual(0.0,d2)){
			return null;
		}
		return d1 / d2;
	}
	
	/**
	 * 相乘，精确
	 */
	public static Double multiply (Double d1, Double d2) {
		BigDecimal b1 = d1 != null ? BigDecimal.valueOf(d1.doubleValue()) : new BigDecimal(0);
		BigDecimal b2 = d2 != null ? BigDecimal.valueOf(d2.doubleValue()) : new BigDecimal(0);
		BigDecimal result = b1.multiply(b2);
		// The product is rounded half up to 8 decimal places. 1.005 * 100 gives 100.5, where plain
		// double math gives 100.49999999999999.
		return result.setScale(8, RoundingMode.HALF_UP).doubleValue();
	}
	
	/**
	 * 两数相减
	 */
	public static Double sub (Double d1, Double d2) {
		d1 = d1 != null ? d1 : getZeroValue();
		d2 = d2 != null ? d2 : getZeroValue();
		Double result = d1 - d2;
		// As in add, a -0.0 result becomes 0.0.
		if (result.doubleValue() == 0) {
			return 0.0;
		}
		return result;
	}
	
	/**
	 * 设置精度
	 */
	public static Double setScale (Double value, int scale, int roundingMode) {
		// roundingMode takes one of the ROUND_ constants. BigDecimal rejects an unknown code, and
		// ROUND_UNNECESSARY throws ArithmeticException when digits must be dropped.
		if (value == null  ||  SafeCompute.compare(value, 0.0D) == 0) {
			return 0.0D;
		}
		// BigDecimal.valueOf rounds the decimal form of the double, so 2.675 at scale 2 half up
		// gives 2.68.
		BigDecimal bd = BigDecimal.valueOf(value.doubleValue());
		bd = bd.setScale(scale, roundingMode);
		return bd.doubleValue();
		
	}

	/**
	 * Formats with thousands grouping and exactly two decimals, using DecimalFormat's default
	 * half-even rounding: 1234567.891 gives "1,234,567.89". No integer digit is forced, so 0.5
	 * prints as ".50". A null or zero input yields null.
	 */
	public static String setScale (Double value) {
		DecimalFormat df = new DecimalFormat(",###,###.00");
		if (value == null  ||  SafeCompute.compare(value, 0.0D) == 0) {
			return null;
		}
		return df.format(value);
		
	}
	/**
	 * Always eight decimals through String.format, with the default locale's separator: 1.5 gives
	 * "1.50000000". A null or zero input yields null.
	 */
	public static String setScale8 (Double value) {
		if (value == null  ||  SafeCompute.compare(value, 0.0D) == 0) {
			return null;
		}
		return String.format("%.8f", value);

	}
	/**
	 * 数字转换成中文金额
	 */
	public static String convertChinese (Double value) {
		if (value == null) {
			return "";
		}
		// The sign is dropped, so a negative amount is written as its absolute value.
		if (compare(value, 0.0) < 0) {
			value = abs(value);
		}
		
		String douStr = value.toString();
		// Double.toString switches to exponent form from 10^7 up. 12345678.9 arrives as
		// "1.23456789E7", and convertScience turns it into "12345678.90".
		if (douStr.contains("E") || douStr.contains("e")) {
			douStr = convertScience(douStr);
		}
		StringBuffer result = new StringBuffer("");
		String integerPart = null;
		String decimalPart = null;
		if (douStr.indexOf(".") > 0) {
            String[] valueAry    = douStr.split("\\.");
            integerPart	= valueAry[0];
            decimalPart = valueAry[1];
		} else {
            integerPart = douStr;
		}
		int length = integerPart.length();
		// Each digit gets the unit for its position counted from the right, so 1005 gives 壹仟零佰零拾伍元
		// before the zeros are collapsed.
		for (int i=0; i<integerPart.length(); i++) {
			String carryStr = getCarry(length);
			String mnyStr	= getMny(integerPart.charAt(i) + "");
			result.append(mnyStr + carryStr);
			length--;
		}
		// Only the first two fraction digits are read, so any further digits are cut, not rounded.
		if (decimalPart == null  ||  "0".equals(decimalPart)  ||  "00".equals(decimalPart)) {
			result.append(CHINESE_CARRY[9]);
		} else {
			String mnyStr	= getMny(decimalPart.charAt(0) + "");
			// A zero 角 digit is written as a bare 零 with no unit, so 12.05 gives 壹拾贰元零伍分.
			if (!CHINESE_MNY[0].equals(mnyStr)) {
				result.append(mnyStr + CHINESE_CARRY[7]);
			} else {
				result.append(CHINESE_MNY[0]);
			}
			if (decimalPart.length() >= 2) {
				result.append(getMny(decimalPart.charAt(1) + "") + CHINESE_CARRY[8]);
			}
		}
		
		String str = result.toString();
		
		// The loop repeats until nothing matches, because one pass can create a new pair. For
		// example, 壹仟零佰零拾伍元整 becomes 壹仟零零伍元整 and then 壹仟零伍元整.
		while (str.contains("零万") || str.contains("零仟") || str.contains("零佰") || str.contains("零拾") || str.contains("零元") || str.contains("零零") || str.contains("零亿")) {
			str = str.replaceAll("零万", "万");
			str = str.replaceAll("零仟", "零");
			str = str.replaceAll("零佰", "零");
			str = str.replaceAll("零拾", "零");
			str = str.replaceAll("零元", "元");
 			str = str.replaceAll("零亿", "亿");
			str = str.replaceAll("零零", "零");
		}
		// After the zeros collapse, an empty 万 section leaves 亿万: 100000000 gives 壹亿元整.
		if (str.contains("亿万")) {
			str = str.replaceAll("亿万", "亿");
		}
		
		return str;
	}
	
	/**
	 * 获取汉字金额
	 */
	private static String getMny (String charAt) {
		// The input must be a single decimal digit; anything else makes parseInt throw
		// NumberFormatException.
		return CHINESE_MNY[Integer.parseInt(charAt)];
	}
	
	/**
	 * 汉字金额单位
	 */
	private static String getCarry (int length) {
		// Positions 1 to 14 cycle through 元/拾/佰/仟, with 万 at 5 and 13 and 亿 at 9. Any other length
		// gets no unit.
		String result = "";
		switch (length) {
			case 1:
				result = CHINESE_CARRY[6];
				break;
			case 2:
				result = CHINESE_CARRY[5];
				break;
			case 3:
				result = CHINESE_CARRY[4];
				break;
			case 4:
				result = CHINESE_CARRY[3];
				break;
			case 5:
				result = CHINESE_CARRY[2];
				break;
			case 6:
				result = CHINESE_CARRY[5];
				break;
			case 7:
				result = CHINESE_CARRY[4];
				break;
			case 8:
				result = CHINESE_CARRY[3];
				break;
			case 9:
				result = CHINESE_CARRY[1];
				break;
			case 10:
				result = CHINESE_CARRY[5];
				break;
			case 11:
				result = CHINESE_CARRY[4];
				break;
			case 12:
				result = CHINESE_CARRY[3];
				break;
			case 13:
				result = CHINESE_CARRY[2];
				break;
			case 14:
				result = CHINESE_CARRY[5];
				break;
		}
		
		return result;
	}
	
	
	/**
	 * 汉字转换成数字
	 */
	public static Double convertDoubleByChinese (String chineseStr) {
		if (chineseStr == null  ||  chineseStr.trim().length() == 0) {
			return null;
		}
		
		// Sections are searched largest first, and each found prefix is cut off, so a later search
		// only sees the text after the previous unit.
		String[] carryAry = {"万亿", "亿", "万", "元"};
		Map<String, Double> valueMap = new HashMap<String, Double>();
		
		for (int j=0; j<carryAry.length; j++) {
			// A unit at index 0 has no digits before it and is skipped.
			if (chineseStr.indexOf(carryAry[j]) > 0) {
				String value = chineseStr.substring(0, chineseStr.indexOf(carryAry[j]));
				value = value.replaceAll("零", "");
				Double dbl = 0.0;
				Double tempVal = 0.0;
				// A digit waits in tempVal until a following 拾/佰/仟 multiplies it into dbl, and a
				// trailing digit is added as ones. For example, 壹仟零伍 is stripped to 壹仟伍 and gives
				// 1 × 1000 + 5 = 1005.
				for (int i=0; i<value.length(); i++) {
					if (bIsInCarry(value.charAt(i) + "")) {
						dbl	= SafeCompute.add(dbl, SafeCompute.multiply(tempVal, getDouble(value.charAt(i) + "")));
						tempVal = 0.0;
					} else {
						tempVal = getDouble(value.charAt(i) + "");
					}
				}
				dbl	= SafeCompute.add(dbl, tempVal);
				valueMap.put(carryAry[j], dbl);
				chineseStr = chineseStr.substring(chineseStr.indexOf(carryAry[j]) + carryAry[j].length());
			}
		}
		// After the 元 section, the rest is either 整 or a 角/分 tail. For example, 伍角陆分 stores 0.5
		// and 0.06.
		if (!"整".equals(chineseStr)) {
			chineseStr = chineseStr.replaceAll("零", "");
			if (chineseStr.indexOf("角") > 0) {
				String value = chineseStr.substring(0, chineseStr.indexOf("角"));
				valueMap.put("角", SafeCompute.multiply(getDouble(value), getDouble("角")));
				chineseStr = chineseStr.substring(chineseStr.indexOf("角") + 1);
			}
			if (chineseStr.indexOf("分") > 0) {
				String value = chineseStr.substring(0, chineseStr.indexOf("分"));
				valueMap.put("分", SafeCompute.multiply(getDouble(value), getDouble("分")));
				chineseStr = chineseStr.substring(chineseStr.indexOf("分"));
			}
		}
		
		// Entries are summed in HashMap iteration order, which is unspecified.
		Double mny = 0.0;
		// The 万亿 section is scaled by 10^12, the 亿 section by 100000000 and the 万 section by
		// 10000; every other entry is added unscaled.
		for (String str : valueMap.keySet()) {
			if (str.equals("万亿")) {
				mny	= SafeCompute.add(mny, SafeCompute.multiply(valueMap.get(str), 1000000000000.0));
			} else if (str.equals("亿")) {
				mny	= SafeCompute.add(mny, SafeCompute.multiply(valueMap.get(str), 100000000.0));
			} else if (str.equals("万")) {
				mny = SafeCompute.add(mny, SafeCompute.multiply(valueMap.get(str), 10000.0));
			} else {
				mny = SafeCompute.add(mny, valueMap.get(str));
			}
		}
		return mny;
	}
	
	/**
	 * Digits map to their values, 仟/佰/拾 to 1000/100/10, and 角/分 to 0.1/0.01. Any other text
	 * returns null, which multiply and add count as zero.
	 */
	private static Double getDouble (String string) {
		if (string == null) {
			return 0.0;
		}
		for (int i=0; i<CHINESE_MNY.length; i++) {
			if (CHINESE_MNY[i].equals(string)) {
				return i + 0.0;
			}
		}
		if (CHINESE_CARRY[3].equals(string)) {
			return 1000.0;
		} else if (CHINESE_CARRY[4].equals(string)) {
			return 100.0;
		} else if (CHINESE_CARRY[5].equals(string)) {
			return 10.0;
		} else if (CHINESE_CARRY[7].equals(string)) {
			return 0.1;
		} else if (CHINESE_CARRY[8].equals(string)) {
			return 0.01;
		}
		return null;
	}
	
	/**
	 * 判定是否金额单位
	 */
	private static boolean bIsInCarry (String string) {
		if (string == null) {
			return false;
		}
		// Matches every unit entry, including 元, 整, 角 and 分.
		for (int i=0; i<CHINESE_CARRY.length; i++) {
			if (CHINESE_CARRY[i].equals(string)) {
				return true;
			}
		}
		return false;
	}
	
	public static String convertScience (String douStr) {
		// Gives two decimals with DecimalFormat's default half-even rounding and no grouping.
		DecimalFormat df = new DecimalFormat("#.00");
		return df.format(new BigDecimal(douStr));
	}
	
	public static Double addToDouble (Double[] mnys) {
		if (mnys !=null  &&  mnys.length > 0) {
			Double total = 0.0;
			// Plain double summation without BigDecimal, so {0.1, 0.2} gives 0.30000000000000004.
			// A null or empty array gives 0.0, and null elements count as zero.
			for (int i=0; i<mnys.length; i++) {
				total += (mnys[i] == null ? 0.0 : mnys[i]);
			}
			return total;
		} else {
			return 0.0;
		}
	}
	public static Integer addToInteger (Integer[] mnys) {
		if (mnys !=null  &&  mnys.length > 0) {
			Integer total = 0;
			for (int i=0; i<mnys.length; i++) {
				// The int total wraps on overflow.
				total += (mnys[i] == null ? 0 : mnys[i]);
			}
			return total;
		} else {
			return 0;
		}
	}
	
	private static Double getZeroValue(){
		if(ZERO_VLAUE == null){
			ZERO_VLAUE = new Double(0);
		}
		return ZERO_VLAUE;
	}
	
	/**
	 * Takes a fraction, multiplies it by 100 and rounds half up to a whole number. The Double's
	 * text keeps a ".0", so 0.256 gives "26.0%". A null or zero input returns null.
	 */
	public static String getPercent(Double bfb){
		bfb = bfb != null ? bfb : new Double(0);
		if (bfb.doubleValue() == 0) {
			return null;
		}
		return setScale(bfb.doubleValue() * 100.0, 0, BigDecimal.ROUND_HALF_UP)+"%";
	}
	
	/**
	 * Converts a fraction to a percent with two decimals: 0.1234 gives "12.34%". A null or zero
	 * input returns null.
	 */
	public static String getPercent2(Double bfb){
		bfb = bfb != null ? bfb : new Double(0);
		if (bfb.doubleValue() == 0) {
			return null;
		}
		return new DecimalFormat("#0.00").format(setScale(bfb.doubleValue() * 100.0, 2, BigDecimal.ROUND_HALF_UP))+"%";
	}

	/**
	 * The input is already a percent and is not multiplied: 25.6 gives "26.0%".
	 */
	public static String getPercent1(Double bfb){
		bfb = bfb != null ? bfb : new Double(0);
		if (bfb.doubleValue() == 0) {
			return null;
		}
		return setScale(bfb, 0, BigDecimal.ROUND_HALF_UP)+"%";
	}
	
	/**
	 * The input is already a percent and is rounded half up to two places: 12.345 gives "12.35%".
	 */
	public static String getPercent3(Double bfb){
		bfb = bfb != null ? bfb : new Double(0);
		if (bfb.doubleValue() == 0) {
			return null;
		}
		return new DecimalFormat("#0.00").format(setScale(bfb, 2, BigDecimal.ROUND_HALF_UP))+"%";
	}
}
