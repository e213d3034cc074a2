/*
 * Every method converts each double to BigDecimal, works there and converts back with doubleValue,
 * so a result is exact only as far as a double can hold it. NaN or an infinite argument throws
 * NumberFormatException, because its text is not a decimal number.
 */
package com.nordenia.nsuperseller.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的浮点数运算（金额、业绩、文件大小）。
 * Each double goes through its decimal text (Double.toString) into a BigDecimal, so 0.1 + 0.2
 * gives 0.3, not 0.30000000000000004. Rounding is half up, away from zero.
 */
public final class Arith {

	private Arith() {
	}

	/**
	 * 加法
	 */
	public static double add(double v1, double v2) {
		// Going through Double.toString matters: new BigDecimal(0.1) would carry the double's full
		// binary expansion, 0.1000000000000000055..., and the sum would keep that error.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}

	/**
	 * 乘法
	 */
	public static double multiply(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}

	/**
	 * 除法，结果保留scale位小数，四舍五入。
	 * For example divide(1572864, 1048576, 2) is 1.5. v2 of 0 throws ArithmeticException.
	 */
	public static double divide(double v1, double v2, int scale) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// With scale 2, 10 / 3 gives 3.33 and 2 / 3 gives 0.67 before the conversion back to
		// double.
		return b1.divide(b2, scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 保留scale位小数，四舍五入，返回文本。
	 * Plain digits without grouping or exponent, e.g. format(144.5, 0) is "145" and
	 * format(2.5, 2) is "2.50", so a scale of 0 can be read back with Integer.parseInt.
	 */
	public static String format(double v, int scale) {
		// A negative value rounds away from zero too: format(-2.5, 0) is "-3".
		return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
