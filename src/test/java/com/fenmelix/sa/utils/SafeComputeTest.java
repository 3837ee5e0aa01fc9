/*
 * Pins down SafeCompute's decimal arithmetic, rounding, formatting and conversion between numbers
 * and Chinese money words. Doubles are compared with zero tolerance, so each result must equal the
 * exact decimal. In these cases a null operand counts as zero, a null or zero divisor gives null,
 * and some formatters return null for zero.
 */
package com.fenmelix.sa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SafeComputeTest {

	@Test
	public void arithmeticIsExactAndNullSafe() {
		// Plain double addition gives 0.30000000000000004 here, so this result needs decimal
		// arithmetic.
		assertEquals(0.3, SafeCompute.accurateAdd(0.1, 0.2), 0.0);
		assertEquals(0.02, SafeCompute.multiply(0.1, 0.2), 0.0);
		assertNull(SafeCompute.div(1.0, null));
		assertNull(SafeCompute.div(1.0, 0.0));
		assertEquals(2.5, SafeCompute.div(5.0, 2.0), 0.0);
		assertEquals(1.5, SafeCompute.add(null, 1.5), 0.0);
		assertEquals(Integer.valueOf(3), SafeCompute.add((Integer) null, 3));
		assertEquals(-2.0, SafeCompute.sub(null, 2.0), 0.0);
		assertEquals(1, SafeCompute.compare(0.5, null));
		assertEquals(-1, SafeCompute.compare(null, 0.5));
		// max(-1, null) is 0, which shows that null is taken as zero rather than ignored.
		assertEquals(0.0, SafeCompute.max(-1.0, null), 0.0);
		assertEquals(-1.0, SafeCompute.min(-1.0, null), 0.0);
	}

	@Test
	public void roundsAndFormats() {
		// The double nearest 2.675 lies just below it, so reaching 2.68 with half-up rounding
		// requires the value's decimal string form.
		assertEquals(2.68, SafeCompute.setScale(2.675, 2, SafeCompute.ROUND_HALF_UP), 0.0);
		assertEquals(0.0, SafeCompute.setScale(null, 2, SafeCompute.ROUND_HALF_UP), 0.0);
		assertEquals("1,234,567.89", SafeCompute.setScale(1234567.891));
		assertNull(SafeCompute.setScale(0.0));
		assertEquals("1.50000000", SafeCompute.setScale8(1.5));
		assertEquals("12.0%", SafeCompute.getPercent(0.1234));
		assertEquals("12.0%", SafeCompute.getPercent1(12.4));
		assertEquals("50.00%", SafeCompute.getPercent2(0.5));
		assertEquals("12.35%", SafeCompute.getPercent3(12.345));
		assertNull(SafeCompute.getPercent(null));
		assertNull(SafeCompute.getPercent2(0.0));
	}

	@Test
	public void convertsNumbersToChineseAmounts() {
		// In 1005 the empty hundreds and tens collapse into a single zero word, and a whole amount
		// ends with the word for whole.
		assertEquals("壹仟零伍元整", SafeCompute.convertChinese(1005.0));
		assertEquals("壹元零伍分", SafeCompute.convertChinese(1.05));
		assertEquals("壹仟万元整", SafeCompute.convertChinese(1.0E7));
		assertEquals("壹亿元整", SafeCompute.convertChinese(1.0E8));
		// In 100010000 the one zero word covers the empty thousands, hundreds and tens between the
		// hundred-million and ten-thousand units.
		assertEquals("壹亿零壹万元整", SafeCompute.convertChinese(100010000.0));
		// The sign is dropped, so -5 reads as five.
		assertEquals("伍元整", SafeCompute.convertChinese(-5.0));
		assertEquals("", SafeCompute.convertChinese(null));
	}

	@Test
	public void convertsChineseAmountsBackToNumbers() {
		assertEquals(123456789.12, SafeCompute.convertDoubleByChinese("壹亿贰仟叁佰肆拾伍万陆仟柒佰捌拾玖元壹角贰分"), 0.0);
		assertEquals(1005.0, SafeCompute.convertDoubleByChinese("壹仟零伍元整"), 0.0);
		assertEquals(1.0E12, SafeCompute.convertDoubleByChinese(SafeCompute.convertChinese(1.0E12)), 0.0);
		assertNull(SafeCompute.convertDoubleByChinese(" "));
	}

	@Test
	public void sumsArraysWithNulls() {
		assertEquals(3.5, SafeCompute.addToDouble(new Double[] {1.5, null, 2.0}), 0.0);
		assertEquals(0.0, SafeCompute.addToDouble(null), 0.0);
		assertEquals(Integer.valueOf(3), SafeCompute.addToInteger(new Integer[] {1, null, 2}));
		assertEquals(Integer.valueOf(0), SafeCompute.addToInteger(null));
	}
}
