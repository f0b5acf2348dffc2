package com.jalrarix.poscore.cmdbridge;

/**
 * Holds only a log tag and has no methods.
 */
public class DownloadUtil {
	private static final String TAG = "DownloadUtil";
}
