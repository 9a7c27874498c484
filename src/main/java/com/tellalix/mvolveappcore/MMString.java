package com.tellalix.mvolveappcore;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class MMString {

	//Whether the string is null or empty
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	//Splitting on a literal separator, not a regular expression, keeping empty fields
	public static String[] split(String s, String separator) {
		return s.split(Pattern.quote(separator), -1);
	}

	//Making a name usable as a file or directory name
	public static String writablePath(String s) {
		return s.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	//Reading a whole stream as UTF-8 text
	public static String streamToString(InputStream input) throws IOException {
		return MMFile.asString(input);
	}

	//Null-safe comparison ignoring case, 0 when equal
	public static int compareToIgnoreCase(String a, String b) {
		if (a == null || b == null) { return (a == b) ? 0 : (a == null ? -1 : 1); }
		return a.compareToIgnoreCase(b);
	}

	//Escaping a string for a single-quoted JavaScript literal
	public static String jsString(String s) {
		if (s == null) { return ""; }
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

}
