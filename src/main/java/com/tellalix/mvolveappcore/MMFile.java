package com.tellalix.mvolveappcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers.
 */
public class MMFile {

	//Size of all files below a path, 0 when the path does not exist
	public static long directorySize(String path) {
		return size(new File(path));
	}

	protected static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) { return file.isFile() ? file.length() : 0; }
		long total = 0;
		for (File child : children) { total += size(child); }
		return total;
	}

	//Reading a whole stream
	public static byte[] asBytes(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = input.read(buffer)) != -1; ) { out.write(buffer, 0, n); }
		return out.toByteArray();
	}

	//Reading a whole stream as UTF-8 text
	public static String asString(InputStream input) throws IOException {
		return new String(asBytes(input), "UTF-8");
	}

}
