package com.dalvelia.thirdparty.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	
	/**
	 * SubClass for sorting JSON-Elements.
	 */
	protected static class GeneralComp implements Comparator<Object> {
		/**
		 * Orders elements by their string form, so numbers sort as text: 10 comes before 9.
		 */
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	}
	
	/**
	 * Sort JSON-Array.
	 * @param arr Array
	 * @return Sorted array
	 */
	public static JSONArray sort(JSONArray arr) {
		// Sorts a copy; the input array is left in its original order.
		List<Object> sorting = new ArrayList<Object>(arr.length());
		for (int i = 0 ; i < arr.length() ; ++i) {
			sorting.add(arr.get(i));
		}
		Collections.sort(sorting, new GeneralComp());

		JSONArray sorted = new JSONArray();
		for (int i = 0; i < sorting.size(); i++) {
			sorted.put(sorting.get(i));
		}

		return sorted;
	}

	public static boolean contains(JSONArray arr, Object val) {
		if (arr == null) {
			return false;
		}

		// A null array simply reports false, but a null value is rejected.
		if (val == null) {
			throw new RuntimeException("Value must not be null.");
		}

		for (int i = 0; i < arr.length(); i++) {
			Object obj = arr.get(i);
			// Uses plain equals, so Integer 1 does not match Long 1 here, unlike equal().
			if (obj != null && obj.equals(val)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares two objects.
	 * @param o1 First object.
	 * @param o2 Second object.
	 * @return True, object are equal.
	 */
	public static boolean equals(Object o1, Object o2) {
		// Dispatches to the structural overloads only when both sides share a container type;
		// mixed types fall through to the element's own equals.
		if (o1 instanceof JSONArray && o2 instanceof JSONArray) {
			return equals((JSONArray) o1, (JSONArray) o2);
		} else if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
			return equals((JSONObject) o1, (JSONObject) o2);
		} else if (o1 != null) {
			return o1.equals(o2);
		} else if (o2 == null) {
			return true;
		}
		return false;
	}

	/**
	 * Compare two JSON-Objects.
	 * @param o1 First object.
	 * @param o2 Second object.
	 * @return True, the objects are equal.
	 */
	public static boolean equals(JSONObject o1, JSONObject o2) {
		// Equal sizes plus every key of o1 found in o2 implies both hold the same key set.
		if (o1.length() != o2.length())
			return false;
		Iterator<String> itr1 = new java.util.TreeSet<String>(o1.keySet()).iterator();
		while (itr1.hasNext()) {
			String key1 = itr1.next();
			Object el1 = o1.opt(key1);
			Object el2 = o2.opt(key1);
			// opt returns null for a missing key; a stored JSONObject.NULL is a non-null value and
			// is compared normally.
			if (el2 == null)
				return false;
			if (el1 instanceof JSONArray) {
				if (!(el2 instanceof JSONArray))
					return false;
				if (!equals((JSONArray)el1, (JSONArray)el2))
					return false;
			} else if (el1 instanceof JSONObject) {
				if (!(el2 instanceof JSONObject))
					return false;
				if (!equals((JSONObject)el1, (JSONObject)el2))
					return false;
			} else
				if (!equal(el1, el2))
					return false;
		}
		return true;
	}

	/**
	 * Compare two JSON-Arrays.
	 * @param o1 First array.
	 * @param o2 Second array.
	 * @return True, the arrays are equal.
	 */
	public static boolean equals(JSONArray o1, JSONArray o2) {
		if (o1.length() != o2.length())
			return false;
		for (int i = 0 ; i < o1.length() ; ++i) {
			Object el1 = o1.get(i);
			Object el2 = o2.get(i);
			if (el1 instanceof JSONArray) {
				if (!(el2 instanceof JSONArray))
					return false;
				if (!equals((JSONArray)el1, (JSONArray)el2))
					return false;
			} else if (el1 instanceof JSONObject) {
				if (!(el2 instanceof JSONObject))
					return false;
				if (!equals((JSONObject)el1, (JSONObject)el2))
					return false;
			} else {
				if (!equal(el1, el2))
					return false;
			}
		}
		return true;
	}

	/**
	 * Tests two objects for equability.
	 * @param el1 First object.
	 * @param el2 Second object.
	 * @return True, if both objects are equals.
	 */
	private static boolean equal(Object el1, Object el2) {
		// Numbers of different boxed types are not equal by equals, so Long 5 and Integer 5 need
		// the widening checks below.
		if (el1.equals(el2))
			return true;
		else if (el1 instanceof Long && el2 instanceof Integer) {
			if (!el1.equals(new Long((Integer)el2)))
				return false;
			return true;
		} else if (el1 instanceof Integer && el2 instanceof Long) {
			if (!el2.equals(new Long((Integer)el1)))
				return false;
			return true;
		} else if (el1 instanceof Number && el2 instanceof Number) {
			// Any other mix of numbers is compared as double, so Integer 1 equals Double 1.0.
			if (((Number)el2).doubleValue() != ((Number)el1).doubleValue())
				return false;
			return true;
		}
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Evaluates the difference of two JSON elements.
	 * @param arr1 First element.
	 * @param arr2 Second element.
	 * @return If the elements are equal, null will be returned. Otherwise a
	 * difference string will be produced.
	 */
	public static String diff(JSONArray arr1, JSONArray arr2) {
		// Reports only the first difference found, in a depth-first walk; null means no
		// difference.
		if (arr1.length() != arr2.length())
			return "Length mismatch " + arr1.length() + " != " + arr2.length() + " ( " + arr1 + " != " + arr2 + " ).";
		for (int i = 0 ; i < arr1.length() ; ++i) {
			Object el1 = arr1.get(i);
			Object el2 = arr2.get(i);
			if (el1 instanceof JSONArray) {
				if (!(el2 instanceof JSONArray))
					return "Type missmatch " + el2 + " is not an array.";
				String ret = diff((JSONArray)el1, (JSONArray)el2);
				if (ret != null)
					return ret;
			} else if (el1 instanceof JSONObject) {
				if (!(el2 instanceof JSONObject))
					return "Type missmatch " + el2 + " is not an object.";
				String ret = diff((JSONObject)el1, (JSONObject)el2);
				if (ret != null)
					return ret;
			} else {
				String ret = diff(el1, el2);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}

	/**
	 * Evaluates the difference of two JSON elements.
	 * @param obj1 First element.
	 * @param obj2 Second element.
	 * @return If the elements are equal, null will be returned. Otherwise a
	 * difference string will be produced.
	 */
	public static String diff(JSONObject obj1, JSONObject obj2) {
		if (obj1.length() != obj2.length())
			return "Size mismatch " + obj1.length() + " != " + obj2.length() + " ( " + obj1 + " != " + obj2 + " ).";

		Iterator<String> itr1 = new java.util.TreeSet<String>(obj1.keySet()).iterator();
		while (itr1.hasNext()) {
			String key1 = itr1.next();
			Object el1 = obj1.opt(key1);
			Object el2 = obj2.opt(key1);
			// A missing key reports the value from obj1, not the key name.
			if (el2 == null)
				return "Missing entry " + el1 + ".";
			if (el1 instanceof JSONArray) {
				if (!(el2 instanceof JSONArray))
					return "Type missmatch " + el2 + " is not an array.";
				String ret = diff((JSONArray)el1, (JSONArray)el2);
				if (ret != null)
					return ret;
			} else if (el1 instanceof JSONObject) {
				if (!(el2 instanceof JSONObject))
					return "Type missmatch " + el2 + " is not an object.";
				String ret = diff((JSONObject)el1, (JSONObject)el2);
				if (ret != null)
					return ret;
			} else {
				String ret = diff(el1, el2);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * Tests two objects for equability.
	 * @param el1 First object.
	 * @param el2 Second object.
	 * @return If the objects are equals a null will be returned, otherwise a
	 * difference string will be created.
	 */
	private static String diff(Object el1, Object el2) {
		// Mirrors equal() but returns the mismatching pair as text, for example "5 != 6".
		if (el1.equals(el2))
			return null;
		else if (el1 instanceof Long && el2 instanceof Integer) {
			if (!el1.equals(new Long((Integer)el2)))
				return el1 + " != " + el2;
			return null;
		} else if (el1 instanceof Integer && el2 instanceof Long) {
			if (!el2.equals(new Long((Integer)el1)))
				return el1 + " != " + el2;
			return null;
		} else if (el1 instanceof Number && el2 instanceof Number) {
			if (((Number)el2).doubleValue() != ((Number)el1).doubleValue())
				return el1 + " != " + el2;
			return null;
		}
		return el1 + " != " + el2;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Deep merges two json objects.
	 * @param ob1 The object which to merge the second object into.
	 * @param ob2 The object to merge into the first object.
	 */
	public static void merge(JSONObject ob1, JSONObject ob2) {
		Iterator<String> itr = ob2.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			Object val = ob2.get(key);
			Object exi = ob1.opt(key);
			// Keys only in ob2 are added; ob1 entries absent from ob2 stay untouched.
			if (exi == null) {
				ob1.put(key, val);
			} else if (exi instanceof JSONObject) {
				// Nested objects merge recursively; if ob2 holds a non-object under that key, this
				// cast throws ClassCastException.
				merge((JSONObject)exi, (JSONObject)val);
			} else if (exi instanceof JSONArray) {
				// Arrays and scalars are not merged: ob2's value replaces ob1's, and the stored
				// value is the same instance ob2 holds.
				ob1.put(key, val);
			} else {
				ob1.put(key, val);
			}
		}
	}

	/**
	 * Clone JSON Object.
	 * @param obj Source object.
	 * @return Cloned Object.
	 */
	public static JSONObject clone(JSONObject obj) {
		return clone(new JSONObject(), obj);
	}

	/**
	 * Clone JSON Object.
	 * @param ret Result object (specify to use subclasses)
	 * @param obj Source object.
	 * @return Cloned Object.
	 */
	public static JSONObject clone(JSONObject ret, JSONObject obj) {
		// Containers are copied recursively while scalars are put as the same instances, so
		// mutating the clone's objects or arrays leaves the source unchanged.
		Iterator<String> keyItr = obj.keys();
		while (keyItr.hasNext()) {
			String key = keyItr.next();
			Object ori = obj.get(key);
			if (ori instanceof JSONObject) {
				// Nested objects are always cloned into plain JSONObject, even when ret is a
				// subclass.
				ret.put(key, clone((JSONObject)ori));
			} else if (ori instanceof JSONArray) {
				ret.put(key, clone((JSONArray)ori));
			} else {
				ret.put(key, ori);
			}
		}
		return ret;
	}

	/**
	 * Clone JSON Array.
	 * @param arr Source object.
	 * @return Cloned Object.
	 */
	public static JSONArray clone(JSONArray arr) {
		return clone(new JSONArray(), arr);
	}

	/**
	 * Clone JSON Array.
	 * @param ret Result object (specify to use subclasses)
	 * @param arr Source object.
	 * @return Cloned Object.
	 */
	public static JSONArray clone(JSONArray ret, JSONArray arr) {
		// Elements are appended, so any content already in ret stays in front.
		for (int i = 0 ; i < arr.length() ; ++i) {
			Object ori = arr.get(i);
			if (ori instanceof JSONObject) {
				ret.put(clone((JSONObject)ori));
			} else if (ori instanceof JSONArray) {
				ret.put(clone((JSONArray)ori));
			} else {
				ret.put(ori);
			}
		}
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a json array based on a string array.
	 * @param vals The string array which to convert.
	 * @return The converted json array.
	 */
	public static JSONArray asJsonArray(String[] vals) {
		JSONArray arr = new JSONArray();
		for (int i = 0 ; i < vals.length ; ++i)
			arr.put(vals[i]);
		return arr;
	}
	
	/**
	 * Creates a string array based on a json array.
	 * @param arr The json array which to convert.
	 * @return The converted string array.
	 */
	public static String[] asStringArray(JSONArray arr) {
		String[] vals = new String[arr.length()];
		for (int i = 0 ; i < arr.length() ; ++i)
			vals[i] = arr.getString(i);
		return vals;
	}
	
	/**
	 * Creates a json object based on a string map.
	 * @param map The string map which to convert.
	 * @return The converted json object.
	 */
	public static JSONObject asJsonObject(Map<String, String> map) {
		JSONObject obj = new JSONObject();
		if (map == null)
			return obj;
		Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			obj.put(e.getKey(), e.getValue());
		}
		return obj;
	}
	
	/**
	 * Creates a json object based on a string set.
	 * @param set The string set which to convert.
	 * @return The converted json object.
	 */
	public static JSONObject asJsonObject(Set<String> set) {
		JSONObject obj = new JSONObject();
		if (set == null)
			return obj;
		Iterator<String> itr = set.iterator();
		while (itr.hasNext()) {
			String e = itr.next();
			obj.put(e, JSONObject.NULL); // a plain null would not store the key
		}
		return obj;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Remove all appearances of a value within a JSONObject.
	 * @param obj JSONObject to inspect.
	 * @param tag Attribute name of attribute to remove.
	 */
	public static void rekRemove(JSONObject obj, String tag) {
		// Removes the tag at this level first, so the walk below does not visit the removed value.
		obj.remove(tag);
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			Object child = obj.get(key);
			if (child instanceof JSONObject) {
				rekRemove((JSONObject)child, tag);
			} else if (child instanceof JSONArray) {
				rekRemove((JSONArray)child, tag);
			}
		}

	}

	/**
	 * Remove all appearances of a value within a JSONArray.
	 * @param arr JSONArray to inspect.
	 * @param tag Attribute name of attribute to remove.
	 */
	public static void rekRemove(JSONArray arr, String tag) {
		for (int i = 0 ; i < arr.length() ; ++i) {
			Object child = arr.get(i);
			if (child instanceof JSONObject) {
				rekRemove((JSONObject)child, tag);
			} else if (child instanceof JSONArray) {
				rekRemove((JSONArray)child, tag);
			}
		}
	}

	/**
	 * Set value of string attributes.
	 * @param obj JSONObject to inspect.
	 * @param tag Attribute name of attribute to set.
	 * @param value The new value.
	 */
	public static void rekSet(JSONObject obj, String tag, String value) {
		// Only replaces the tag where it already exists; no key is added.
		if (obj.has(tag))
			obj.put(tag, value);
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			// The loop also visits the value just set, which is a string or number and so is not
			// descended into.
			Object child = obj.get(key);
			if (child instanceof JSONObject) {
				rekSet((JSONObject)child, tag, value);
			} else if (child instanceof JSONArray) {
				rekSet((JSONArray)child, tag, value);
			}
		}
	}
	
	/**
	 * Set value of string attributes.
	 * @param arr JSONArray to inspect.
	 * @param tag Attribute name of attribute to set.
	 * @param value The new value.
	 */
	public static void rekSet(JSONArray arr, String tag, String value) {
		for (int i = 0 ; i < arr.length() ; ++i) {
			Object child = arr.get(i);
			if (child instanceof JSONObject) {
				rekSet((JSONObject)child, tag, value);
			} else if (child instanceof JSONArray) {
				rekSet((JSONArray)child, tag, value);
			}
		}
	}

	/**
	 * Set value of long attributes.
	 * @param obj JSONObject to inspect.
	 * @param tag Attribute name of attribute to set.
	 * @param value The new value.
	 */
	public static void rekSet(JSONObject obj, String tag, long value) {
		if (obj.has(tag))
			obj.put(tag, value);
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			Object child = obj.get(key);
			if (child instanceof JSONObject) {
				rekSet((JSONObject)child, tag, value);
			} else if (child instanceof JSONArray) {
				rekSet((JSONArray)child, tag, value);
			}
		}
	}
	
	/**
	 * Set value of long attributes.
	 * @param arr JSONArray to inspect.
	 * @param tag Attribute name of attribute to set.
	 * @param value The new value.
	 */
	public static void rekSet(JSONArray arr, String tag, long value) {
		for (int i = 0 ; i < arr.length() ; ++i) {
			Object child = arr.get(i);
			if (child instanceof JSONObject) {
				rekSet((JSONObject)child, tag, value);
			} else if (child instanceof JSONArray) {
				rekSet((JSONArray)child, tag, value);
			}
		}
	}
	
	/**
	 * Interface of conversion handling.
	 */
	public static interface IConv {
		public String conv(String val);
	}

	/**
	 * Convert string attributes on the fly on the full json object tree.
	 * @param obj The json object which to investigate.
	 * @param conv Performs the conversions.
	 */
	public static void rekConv(JSONObject obj, IConv conv) {
		Iterator<String> itr = obj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			Object child = obj.get(key);
			if (child instanceof JSONObject) {
				rekConv((JSONObject)child, conv);
			} else if (child instanceof JSONArray) {
				rekConv((JSONArray)child, conv);
			} else if (child instanceof String) {
				// Replacing the value of an existing key while iterating keys changes no key, so
				// iteration continues over the same set.
				obj.put(key, conv.conv((String)child));
			}
		}
	}
	
	/**
	 * Convert string attributes on the fly on the full json array tree.
	 * @param arr The json array which to investigate.
	 * @param conv Performs the conversions.
	 */
	public static void rekConv(JSONArray arr, IConv conv) {
		for (int i = 0 ; i < arr.length() ; ++i) {
			Object child = arr.get(i);
			if (child instanceof JSONObject) {
				rekConv((JSONObject)child, conv);
			} else if (child instanceof JSONArray) {
				rekConv((JSONArray)child, conv);
			} else  if (child instanceof String) {
				// Converts strings in place; numbers, booleans and JSONObject.NULL are left as
				// they are.
				arr.put(i, conv.conv((String)child));
			}
		}
	}
	
}
