/*
 * Measures and empties the app's internal and external cache folders by walking each tree
 * recursively. The size is summed in bytes and then formatted with a unit. Clearing removes
 * everything inside the folders, while the two folders themselves stay.
 */
package com.telvinex.Util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's caches (internal and external cache folders).
 */
public class DataCleanManager {

	public static String getMyApplicationCacheSize(Context context) {
		long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
		return formatSize(size);
	}

	public static void cleanMyApplicationData(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	/**
	 * A null or missing folder counts as zero, which covers a device without an external cache.
	 */
	private static long folderSize(File file) {
		if (file == null || !file.exists()) return 0;
		if (file.isFile()) return file.length();
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) size += folderSize(f);
		}
		return size;
	}

	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) return;
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			deleteContents(f);
			// Deletion runs after the recursive call, so a subfolder is already empty when it is
			// deleted.
			f.delete();
		}
	}

	private static String formatSize(long size) {
		String[] units = { "B", "KB", "MB", "GB" };
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Below 1024 bytes the count is shown whole, e.g. 500 gives "500B". 1536 bytes divides
		// once to 1.5 and gives "1.50KB". Sizes past GB stay in GB.
		if (unit == 0) return size + "B";
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
	}
}
