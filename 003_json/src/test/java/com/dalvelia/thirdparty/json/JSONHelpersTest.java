/*
 * Exercises the helpers of JSONCreator, JSONUtil, Msg and Rsp on small literal documents; each
 * test builds its input with org.json and asserts on the result.
 */
package com.dalvelia.thirdparty.json;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class JSONHelpersTest {

	@Test
	public void createAndOpt() {
		assertTrue(JSONCreator.create("{\"a\":1}") instanceof JSONObject);
		assertTrue(JSONCreator.create("[1]") instanceof JSONArray);
		// A leading space already gives null, so the type is expected to follow the first
		// character, without trimming.
		assertNull(JSONCreator.create(" {}"));
		assertNull(JSONCreator.create(""));
		JSONObject o = new JSONObject("{\"a\":5}");
		JSONObject child = JSONCreator.opt(o, "b");
		// opt is expected to add the missing child object, so the second call finds the one the
		// first call put in; for the number under a it gives an empty object instead.
		assertSame(child, JSONCreator.opt(o, "b"));
		assertTrue(JSONCreator.opt(o, "a").isEmpty());
	}

	@Test
	public void compareAcrossNumberTypes() {
		JSONObject a = new JSONObject().put("n", 5).put("d", 1).put("s", "x");
		JSONObject b = new JSONObject().put("n", 5L).put("d", 1.0).put("s", "x");
		// Integer 5 against long 5 and int 1 against double 1.0 count as equal, and diff gives
		// null when nothing differs.
		assertTrue(JSONUtil.equals(a, b));
		assertNull(JSONUtil.diff(a, b));
		assertFalse(JSONUtil.equals(a, new JSONObject().put("n", 5).put("d", 1).put("t", "x")));
		assertTrue(JSONUtil.equals(new JSONArray("[1,[2]]"), new JSONArray("[1.0,[2]]")));
	}

	@Test
	public void diffReportsFirstDifferenceInKeyOrder() {
		JSONObject a = new JSONObject("{\"p\":1,\"b\":{\"c\":[1,2]},\"a\":3}");
		JSONObject b = new JSONObject("{\"p\":2,\"b\":{\"c\":[1,4]},\"a\":4}");
		// Keys are expected to be compared in sorted order a, b, p: a differs first (3 against 4);
		// once a matches, b.c gives 2 != 4 before p's 1 != 2 is reached.
		assertEquals("3 != 4", JSONUtil.diff(a, b));
		b.put("a", 3);
		assertEquals("2 != 4", JSONUtil.diff(a, b));
		assertEquals("Missing entry 1.", JSONUtil.diff(new JSONObject("{\"x\":1}"), new JSONObject("{\"y\":1}")));
		assertTrue(JSONUtil.diff(new JSONArray("[1]"), new JSONArray("[1,2]")).startsWith("Length mismatch 1 != 2"));
		assertEquals("Type missmatch 1 is not an array.", JSONUtil.diff(new JSONArray("[[1]]"), new JSONArray("[1]")));
	}

	@Test
	public void sortAndContains() {
		// The order is that of the string forms, where "10" < "9" < "a".
		assertEquals("[10,9,\"a\"]", JSONUtil.sort(new JSONArray("[\"a\",9,10]")).toString());
		JSONArray arr = new JSONArray("[1,\"x\"]");
		assertTrue(JSONUtil.contains(arr, "x"));
		// Unlike equals, contains is expected not to match long 1 against the stored int 1.
		assertFalse(JSONUtil.contains(arr, 1L));
		assertFalse(JSONUtil.contains(null, "x"));
		assertThrows(RuntimeException.class, () -> JSONUtil.contains(arr, null));
	}

	@Test
	public void mergeAndClone() {
		JSONObject a = new JSONObject("{\"o\":{\"x\":1,\"y\":2},\"k\":[1]}");
		// Nested objects merge key by key (x kept, y overwritten, z added), while the array under
		// k is replaced rather than appended to.
		JSONUtil.merge(a, new JSONObject("{\"o\":{\"y\":3,\"z\":4},\"k\":[2],\"n\":true}"));
		assertTrue(JSONUtil.equals(new JSONObject("{\"o\":{\"x\":1,\"y\":3,\"z\":4},\"k\":[2],\"n\":true}"), a));
		JSONObject c = JSONUtil.clone(a);
		c.getJSONObject("o").put("x", 9);
		c.getJSONArray("k").put(7);
		assertEquals(1, a.getJSONObject("o").getInt("x"));
		assertEquals(1, a.getJSONArray("k").length());
	}

	@Test
	public void conversions() {
		String[] vals = {"a", "b"};
		assertArrayEquals(vals, JSONUtil.asStringArray(JSONUtil.asJsonArray(vals)));
		JSONObject set = JSONUtil.asJsonObject(java.util.Set.of("k"));
		assertSame(JSONObject.NULL, set.get("k"));
		assertEquals("v", JSONUtil.asJsonObject(java.util.Map.of("k", "v")).get("k"));
	}

	@Test
	public void recursiveRemoveSetAndConvertReachNestedArrays() {
		JSONObject o = new JSONObject("{\"t\":\"a\",\"l\":[{\"t\":\"b\",\"r\":1},[{\"t\":\"c\"}]],\"s\":\"x\"}");
		// t is replaced at every depth, including the array nested inside l.
		JSONUtil.rekSet(o, "t", "z");
		assertEquals("z", o.getJSONArray("l").getJSONArray(1).getJSONObject(0).getString("t"));
		JSONUtil.rekSet(o, "r", 7L);
		assertEquals(7L, o.getJSONArray("l").getJSONObject(0).getLong("r"));
		// rekSet only replaces keys that already exist: r gets 7 inside the list but is not added
		// at the top.
		assertFalse(o.has("r"));
		JSONUtil.rekConv(o, val -> val.toUpperCase());
		assertEquals("X", o.getString("s"));
		assertEquals("Z", o.getJSONArray("l").getJSONObject(0).getString("t"));
		JSONUtil.rekRemove(o, "t");
		assertTrue(JSONUtil.equals(new JSONObject("{\"l\":[{\"r\":7},[{}]],\"s\":\"X\"}"), o));
	}

	@Test
	public void messages() {
		JSONObject ok = Msg.createSuccess(new JSONObject().put("v", 1));
		assertTrue(Msg.isSuccess(ok));
		// createSuccess keeps the content under c.
		assertEquals(1, ok.getJSONObject("c").getInt("v"));
		JSONObject failed = Msg.addFailed(ok, "gone");
		assertTrue(Msg.isFailed(failed) && !Msg.isSuccess(failed));
		assertEquals("gone", Msg.getFailedReason(failed));
		assertTrue(Msg.isUnavailable(Msg.createUnavailable()));
		assertFalse(Msg.isSuccess(new JSONObject()));
	}

	@Test
	public void responsesWithReasonAsTextOrObject() {
		assertTrue(Rsp.isSuccess(Rsp.createSuccess()));
		assertTrue(Rsp.isWarning(Rsp.createWarning("w")));
		JSONObject text = Rsp.createFailed("bad");
		assertTrue(Rsp.isFailed(text));
		assertEquals("bad", Rsp.getReasonTitle(text));
		// The reason may be plain text or an object whose title is read.
		assertEquals("T", Rsp.getReasonTitle(Rsp.createFailed(new JSONObject().put("title", "T"))));
		assertNull(Rsp.getReasonTitle(Rsp.createFailed()));
		Rsp.setDetails(text, new JSONArray("[1]"));
		assertEquals(1, text.getJSONArray("details").length());
	}
}
