/*
 * Part of the stand-in for the VolumeShop rendering server (see StandInServer): a minimal JSON
 * reader, so that the stand-in needs nothing beyond the JDK.
 */
package volumeshop.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into Java values: objects become LinkedHashMap, arrays ArrayList, numbers
 * Integer, Long or Double, and true/false/null Boolean or null.
 */
public class Json
{
	protected final String s;
	protected int p;

	protected Json(String s) {
		this.s = s;
	}

	/**
	 * @return the value of the JSON text
	 */
	public static Object parse(String text) {
		return new Json(text).value();
	}

	protected Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next() == '}') return map;
			p--;
			do {
				next();
				String key = string();
				next(); // ':'
				map.put(key, value());
			} while (next() == ',');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			if (next() == ']') return list;
			p--;
			do {
				list.add(value());
			} while (next() == ',');
			return list;
		}
		if (c == '"') return string();
		int start = --p;
		while (p < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(p)) < 0) p++;
		String word = s.substring(start, p);
		if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
		if (word.equals("null")) return null;
		if (word.contains(".") || word.contains("e") || word.contains("E")) return Double.valueOf(word);
		long l = Long.parseLong(word);
		return l == (int) l ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
	}

	/** Reads a string whose opening quote has been read. */
	protected String string() {
		StringBuilder b = new StringBuilder();
		for (char c = s.charAt(p++); c != '"'; c = s.charAt(p++)) {
			if (c == '\\') {
				c = s.charAt(p++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(p, p + 4), 16);
					p += 4;
				} else if ("bfnrt".indexOf(c) >= 0) {
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/** @return the next character that is not white space, which is consumed */
	protected char next() {
		while (Character.isWhitespace(s.charAt(p))) p++;
		return s.charAt(p++);
	}
}
