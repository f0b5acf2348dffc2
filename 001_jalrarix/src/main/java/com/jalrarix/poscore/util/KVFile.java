/*
 * Keeps a string key-value map in memory and mirrors it to a file in a kvs folder under the app's
 * files directory. The map is loaded once at construction, and the whole file is rewritten after
 * every put. Each line is key=value, with the value passed through HEX.bytesToHex over its UTF-8
 * bytes; load reverses this with HEX.hexToBytes. Line order follows HashMap iteration and is not
 * stable.
 */
package com.jalrarix.poscore.util;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class KVFile {
    private File file;
    private final HashMap<String, String> map = new HashMap<String, String>();
    private final String name;

    public KVFile(Context context, String name) {
        super();
        this.name = name;
        file = new File(getDir(context), this.name);
        load();
    }

    public void clear() {
        map.clear();
        file.delete();
    }

    public HashMap<String, String> getMap() {
        // Returns a shallow copy, so callers can iterate over it or change it without touching the
        // stored map.
        return (HashMap<String, String>) map.clone();
    }

    public String get(String k) {
        return map.get(k);
    }

    /**
     * This is a linear scan, and when several keys share a value, HashMap iteration order decides
     * which key is returned.
     */
    public String getKeyByValue(String v) {
        if (v == null) {
            return null;
        }
        for (String k : map.keySet()) {
            String tv = map.get(k);
            if (v.equals(tv)) {
                return k;
            }
        }
        return null;
    }

    public void put(String k, String v) {
        // A null value deletes the key, so null is never stored, and every change is written to
        // disk at once.
        if (v == null) {
            map.remove(k);
        } else {
            map.put(k, v);
        }

        save();
    }

    public void save() {
        StringBuilder sb = new StringBuilder();
        for (String k : map.keySet()) {
            String v = map.get(k);
            sb.append(k).append('=');
            try {
                // If encoding fails, the raw value is written instead, and load falls back to the
                // raw text in the same way.
                v = HEX.bytesToHex(v.getBytes("UTF8"));
            } catch (Exception ex) {
            }
            sb.append(v).append('\n');
        }
        Files.writeFile(file, sb.toString(), "UTF8");

    }

	@SuppressWarnings("unused")
	public void doSync() {
		try {
			Process p = Runtime.getRuntime().exec("sync");
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    private static final File getDir(Context context) {
        File file = null;
        try {
            String path = context.getFilesDir().getCanonicalPath() + "/kvs";
            file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    private synchronized void load() {
        String s = Files.readFile(file, "UTF8");
        map.clear();
        // A missing or unreadable file leaves the map empty.
        if (s == null) {
            System.out.println("KV:" + name + ":read null");
            return;
        }else{
            System.out.println("KV:" + name + ":read:"+s);
        }
        String[] ss = null;
        try {
            if (s != null) {
                ss = s.split("\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (String line : ss) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Only the first '=' splits the line, so everything after it is the value; lines
            // without '=' are skipped.
            String v = line.substring(eq + 1).trim();
            try {
                v = new String(HEX.hexToBytes(v), "UTF8");
            } catch (Exception ex) {
            }
            map.put(line.substring(0, eq).trim(), v);
        }
    }

}
