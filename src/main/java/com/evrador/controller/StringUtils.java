/*
 * Static string helpers: splitting newline-separated bytes into strings, replacing the last
 * occurrence of a substring, quoting collection items into a comma-separated list, and
 * case-insensitive substring search.
 */
package com.evrador.controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class StringUtils
{
	/**
	 * Byte value of the newline character, compared against each input byte.
	 */
	private static final byte NEW_LINE_BYTE = "\n".getBytes()[0];

	/**
	 * Split an array of bytes at new lines into a list of Strings.
	 */
	public static List<String> splitBytesToString(byte[] data)
	{
		List<String> result = new ArrayList<String>();
		// begin holds the index of the last newline seen, or -1 before any. For "ab\ncd", the
		// first piece covers indexes 0 to 1 and the tail after index 2 gives "cd". A trailing
		// newline adds an empty last string, and an empty array gives one empty string.
		int begin = -1;
		for (int i = 0; i < data.length; i++)
		{
			if (data[i] == NEW_LINE_BYTE) {
				byte[] buffer = new byte[i - begin - 1];
				System.arraycopy(data, begin + 1, buffer, 0, buffer.length);
				// Bytes are decoded with the platform default charset.
				result.add(new String(buffer));
				begin = i;
			}
		}
		byte[] buffer = new byte[data.length - begin - 1];
		System.arraycopy(data, begin + 1, buffer, 0, buffer.length);
		result.add(new String(buffer));
		return result;
	}

	public static String replaceLast(String string, String toReplace, String replacement) {
	  // toReplace must occur in string; otherwise pos is -1 and substring throws.
	  int pos = string.lastIndexOf(toReplace);
	  return string.substring(0, pos)
	       + replacement
	       + string.substring(pos + toReplace.length());
	}

	/**
	 * Wraps each item in double quotes and separates items with commas, so [a, b] gives "a","b".
	 * An empty collection gives an empty string.
	 */
	public static <T> String displayList(Collection<T> collection) {
		Iterator<T> it = collection.iterator();

		StringBuilder stringBuilder = new StringBuilder();

		boolean first = true;

		while (it.hasNext()) {
			if (!first) stringBuilder.append(",");
			stringBuilder.append("\"");
			stringBuilder.append(it.next());
			stringBuilder.append("\"");
			first = false;
		}

		return stringBuilder.toString();
	}

	public static boolean containsIgnoreCase(String haystack, String needle) {
		if (haystack == null || needle == null) {
			return false;
		}
		final int length = needle.length();
		if (length == 0) {
			return true;
		}
		// Tries each start position from the end backward. A needle longer than the haystack makes
		// the first start negative, so the loop never runs and false is returned.
		for (int i = haystack.length() - length; i >= 0; i--) {
			if (haystack.regionMatches(true, i, needle, 0, length)) {
				return true;
			}
		}
		return false;
	}
}
