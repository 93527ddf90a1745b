package com.solsarel.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks zip archives.
 */
public class ZIPHelper {

	/**
	 * Reads every file of a zip archive, without its folders: the key is the file name without the path.
	 * 
	 * @param fileGot
	 * @return file name to content, in the order of the archive
	 * @throws IOException
	 */
	public static final Map<String, byte[]> extractImageZIPFileslinear(File fileGot) throws IOException {
		Map<String, byte[]> fileMap = new LinkedHashMap<String, byte[]>();
		try (ZipFile zipFile = new ZipFile(fileGot)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					// The path is cut at the last '/', so "a/x.png" and "b/x.png" share the key
					// "x.png". The later content wins but keeps the first one's position in the
					// map.
					String strName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
					try (InputStream is = zipFile.getInputStream(entry)) {
						// Each entry is read fully into memory.
						fileMap.put(strName, IOUtils.toByteArray(is));
					}
				}
			}
		}
		return fileMap;
	}
}
