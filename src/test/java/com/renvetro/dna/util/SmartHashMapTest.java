/*
 * Checks that SmartHashMap matches array keys by content, including nested arrays, null elements,
 * and keys copied in through the Map constructor.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Array keys are found by content. */
class SmartHashMapTest {

	@Test
	void arrayKeysAreFoundByContent() {
		SmartHashMap<Object, String> m = new SmartHashMap<Object, String>();
		m.put(new int[][] { { 1 }, { 2, 3 } }, "nested");
		m.put(new Object[] { null, "a" }, "null element");
		// A fresh array with equal content; a plain HashMap would miss it because arrays hash by
		// identity.
		assertEquals("nested", m.get(new int[][] { { 1 }, { 2, 3 } }));
		assertEquals("null element", m.get(new Object[] { null, "a" }));
		Map<Object, String> given = new HashMap<Object, String>();
		given.put(new int[] { 4, 5 }, "copied");
		assertEquals("copied", new SmartHashMap<Object, String>(given).get(new int[] { 4, 5 }));
	}
}
