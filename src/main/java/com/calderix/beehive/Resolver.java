/*
 * Maps names to paths in the app's private files folder and creates the needed folders along the
 * way.
 */
package com.calderix.beehive;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Paths under the app's private files folder, where the web UI and the feed are kept.
 */
public class Resolver {
	/**
	 * The folder is created when missing; "" is the files folder itself.
	 */
	public static String getFolder(Context context, String name) {
		File folder = new File(context.getFilesDir(), name);
		// mkdirs is called on every lookup; its result is not checked.
		folder.mkdirs();
		return folder.getPath();
	}

	/**
	 * The file's parent folders are created, since names may carry subfolders; the file is not.
	 */
	public static String getFile(Context context, String folder, String filename) {
		File file = new File(getFolder(context, folder), filename);
		// For "js/app.js" this creates the js folder under the given folder.
		file.getParentFile().mkdirs();
		return file.getPath();
	}

	/**
	 * A new install has no local metadata yet; it starts with no file hashes, so the first
	 * update downloads every listed file.
	 */
	public static String getMetadataPath(Context context) throws IOException {
		File file = new File(getFile(context, "", "metadata.json"));
		// An existing file is never overwritten, so stored hashes survive between calls.
		if (!file.exists()) {
			FileWriter fw = new FileWriter(file);
			fw.write("{\"fileHashes\":{}}");
			fw.close();
		}
		return file.getPath();
	}

	public static String getFeedPath(Context context) {
		// The feed sits directly in the files folder.
		return getFile(context, "", "feed.json");
	}
}
