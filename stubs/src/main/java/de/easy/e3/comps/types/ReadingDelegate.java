/*
 * Part of the stand-in for the EASY ENTERPRISE archive client (not served by any registry):
 * read access to a stored document; blob data comes in chunks of 128 KiB.
 */
package de.easy.e3.comps.types;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import de.easy.e3.comps.exceptions.BusinessComponentsException;
import de.easy.e3.comps.exceptions.SystemException;
import de.easy.e3.comps.interfaces.BlobInfo;
import de.easy.e3.comps.interfaces.DocumentDelegate;

class ReadingDelegate implements DocumentDelegate {

	private static final int CHUNK = 128 * 1024;

	private final File dir;
	private final List<String[]> contents;
	private final Map<String, Long> offsets = new HashMap<String, Long>();

	ReadingDelegate(File dir, Properties meta) {
		this.dir = dir;
		this.contents = contents(meta);
	}

	static List<String[]> contents(Properties meta) {
		List<String[]> result = new ArrayList<String[]>();
		int count = Integer.parseInt(meta.getProperty("contents", "0"));
		for (int i = 0; i < count; i++) {
			result.add(new String[] { meta.getProperty("content." + i + ".id"), meta.getProperty("content." + i + ".name") });
		}
		return result;
	}

	public BlobInfo[] getBlobContents(Map options) {
		BlobInfo[] infos = new BlobInfo[contents.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new BlobInfoTO(contents.get(i)[0], contents.get(i)[1], null);
		}
		return infos;
	}

	public synchronized byte[] readBlobData(String blobId) throws SystemException, BusinessComponentsException {
		boolean known = false;
		for (String[] c : contents) {
			known |= c[0].equals(blobId);
		}
		if (!known) {
			throw new BusinessComponentsException("no blob " + blobId + " in document " + dir.getName());
		}
		long offset = offsets.containsKey(blobId) ? offsets.get(blobId) : 0L;
		try {
			RandomAccessFile file = new RandomAccessFile(new File(new File(dir, "blobs"), blobId), "r");
			try {
				file.seek(offset);
				byte[] buffer = new byte[CHUNK];
				int n = Math.max(0, file.read(buffer));
				if (n == 0) {
					offsets.remove(blobId);
					return new byte[0];
				}
				offsets.put(blobId, offset + n);
				return Arrays.copyOf(buffer, n);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			throw new SystemException("cannot read blob " + blobId, e);
		}
	}
}
