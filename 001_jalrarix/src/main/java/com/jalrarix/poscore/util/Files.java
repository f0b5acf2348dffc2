/*
 * Static helpers read and write whole files or byte ranges, converting between bytes and strings
 * with an optional charset. Readers report any failure by returning null, and the string readers
 * pass that null through. Writers print errors and return normally, so a caller cannot tell that a
 * write failed. Every overload funnels into one whole-file reader, one ranged reader and one byte
 * writer.
 */
package com.jalrarix.poscore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public final class Files {
	private Files() {
	}

	public static byte[] readFile(File f) {
		try {
			FileInputStream fis = new FileInputStream(f);
			try {
				// The buffer is sized from the file length up front, and the loop below keeps
				// reading until it is full or the stream ends.
				int len = (int) f.length();
				byte[] buf = new byte[len];
				for (int all = 0, n = 0; (n = fis.read(buf, all, len - all)) > 0; all += n)
					;
				return buf;
			} finally {
				fis.close();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static byte[] readFile(String path) {
		return readFile(new File(path));
	}

	public static String readFile(File file, String charSetName) {
		return getString(readFile(file), charSetName);
	}

	public static String readFile(String file, String charSetName) {
		return getString(readFile(new File(file)), charSetName);
	}

	private static String getString(byte[] data, String charSetName) {
		if (data == null) {
			return null;
		}
		try {
			// A null charset uses the platform default encoding, and an unknown charset name
			// yields null.
			return charSetName == null ? new String(data) : new String(data, charSetName);
		} catch (UnsupportedEncodingException ex) {
		}
		return null;
	}

	public static void writeFile(File file, byte[] bs) {
		writeFile(file, bs, 0, bs.length);
	}

	public static void writeFile(String file, byte[] bs) {
		writeFile(new File(file), bs);
	}

	public static void writeFile(File file, byte[] bs, int pos, int len) {
		FileOutputStream fos = null;
		try {
			File parent = file.getParentFile();
			if (parent == null) {
				System.err.println(file);
			}
			// Missing parent directories are created first so that the stream can be opened; the
			// result of mkdirs is not checked.
			if (parent != null && !parent.exists()) {
				System.out.println("create dir:" + parent);
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			fos.write(bs, pos, len);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void writeFile(File file, String s, String charSetName) {
		try {
			byte[] data = charSetName == null ? s.getBytes() : s.getBytes(charSetName);
			writeFile(file, data);
		} catch (UnsupportedEncodingException ex) {

		}
	}

	public static void writeFile(String file, String s, String charSetName) {
		writeFile(new File(file), s, charSetName);
	}

	public static void writeFile(String file, String s, String charSetName, boolean force) {
		File f = new File(file);
		// Without force, an existing file is left untouched, so this only creates files that are
		// missing.
		if (!force && f.exists()) {
			return;
		}
		writeFile(f, s, charSetName);
	}

	public static byte[] readFile(File f, long pos, int len) {
		try {
			RandomAccessFile ra = new RandomAccessFile(f, "r");
			try {
				ra.seek(pos);
				byte[] r=new byte[len];
				// readFully throws if fewer than len bytes remain after pos, and that exception
				// becomes a null return.
				ra.readFully(r);
				return r;
			} finally {
				ra.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readFile(String f, long pos, int len) {
		return readFile(new File(f), pos, len);
	}
}
