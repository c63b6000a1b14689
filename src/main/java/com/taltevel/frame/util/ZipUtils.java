/*
 * Streams a zip from the app's assets or from a file path and writes each entry under destDir,
 * creating folders as needed. The public methods catch IOException and only print its stack trace,
 * so callers can't tell that a failure happened. Entries written before the failure stay on disk.
 */
package com.taltevel.frame.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip, with its folders, into a folder.
 */
public class ZipUtils {

	public static void assetsUnzip(Context context, String assetName, String destDir) {
		try {
			unzip(context.getAssets().open(assetName), destDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void unzip(String zipPath, String destDir) {
		try {
			unzip(new FileInputStream(zipPath), destDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void unzip(InputStream in, String destDir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			// getNextEntry positions the stream at that entry's data, so zip.read below returns -1
			// at the end of this entry, not at the end of the archive.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are created for file entries too, because an archive need not
				// list a folder entry before the files inside it.
				target.getParentFile().mkdirs();
				// An existing file at the target path is overwritten.
				OutputStream out = new FileOutputStream(target);
				try {
					for (int n = zip.read(buffer); n != -1; n = zip.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the asset or file stream it wraps.
			zip.close();
		}
	}
}
