/*
 * Splits a key at its dots, but returns a braced segment as a single token even when it contains
 * dots. For example, "a.{b.c}.d" yields "a", then "b.c", then "d".
 */
package com.dalvelia.config.file.internal;

import java.util.StringTokenizer;

public class ConfigKeyTokenizer extends StringTokenizer {

	public ConfigKeyTokenizer(String str) {
		super(str, ".{}", true);
	}

	@Override
	public String nextToken() {
		String next = super.nextToken();
		if (next.charAt(0) == '.') {
			next = super.nextToken();
		}
		if (next.charAt(0) == '{') {
			StringBuilder buf = new StringBuilder();
			next = super.nextToken();
			while (next.charAt(0) != '}') {
				buf.append(next);
				next = super.nextToken();
			}
			return buf.toString();
		}
		return next;
	}
}
