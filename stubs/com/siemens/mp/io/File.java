// Stand-in for the Siemens phone's file system: reads the named files from the folder that the
// system property siemens.files names (default: the working directory).
package com.siemens.mp.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class File {
	private static final Map<Integer, FileInputStream> open = new HashMap<Integer, FileInputStream>();
	private static int lastHandle = 0;

	private static java.io.File file(String name) {
		return new java.io.File(System.getProperty("siemens.files", "."), name);
	}

	/** The file's length, or -1 when there is no such file. */
	public static int exists(String name) {
		java.io.File f = file(name);
		return f.isFile() ? (int) f.length() : -1;
	}

	public int open(String name) throws IOException {
		FileInputStream in = new FileInputStream(file(name));
		synchronized (open) {
			open.put(++lastHandle, in);
			return lastHandle;
		}
	}

	/** Reads up to len bytes; gives the count read, 0 at the end of the file. */
	public int read(int handle, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		FileInputStream in = open.get(handle);
		while (count < len) {
			int n = in.read(buf, off + count, len - count);
			if (n < 0) break;
			count += n;
		}
		return count;
	}

	public int close(int handle) throws IOException {
		FileInputStream in;
		synchronized (open) {
			in = open.remove(handle);
		}
		if (in != null) in.close();
		return 0;
	}
}
