/*
 * Reads a whole character stream into one string.
 */
package com.calderix.beehive;

import java.io.IOException;
import java.io.Reader;

public class IO {
	/**
	 * Reads the reader to its end and closes it, whether or not the read succeeds.
	 */
	public static String toString(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int read;
			// read returns -1 only at the end; each pass appends just the chars it filled, up to
			// 4096 at a time.
			while ((read = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}
}
