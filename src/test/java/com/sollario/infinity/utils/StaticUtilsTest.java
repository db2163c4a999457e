/*
 * Checks StaticUtils.splitQuery and makeMd5 as plain functions with no Android runtime.
 */
package com.sollario.infinity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class StaticUtilsTest {
	@Test
	public void splitQueryKeepsOrderDecodesAndToleratesNoQuery() {
		Map<String, String> args = StaticUtils.splitQuery("http://h/p?viewid=a%20b&updated=12&flag");
		// Keys come back in the order they appear in the query, so the map keeps insertion order.
		assertEquals("[viewid, updated, flag]", args.keySet().toString());
		assertEquals("a b", args.get("viewid"));
		// A key with no = sign maps to the empty string.
		assertEquals("", args.get("flag"));
		assertEquals("viewid=a b", args.entrySet().iterator().next().toString());
		assertTrue(StaticUtils.splitQuery("http://h/p").isEmpty());
		// This put would throw on an unmodifiable map, so it checks that callers may add to the
		// result.
		args.put("width", "600");
	}

	@Test
	public void makeMd5IsLowerHex() {
		// Digests are written as 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", StaticUtils.makeMd5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StaticUtils.makeMd5("abc"));
	}
}
