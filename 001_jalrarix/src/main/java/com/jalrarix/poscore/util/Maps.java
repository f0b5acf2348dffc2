/*
 * Small helpers for string maps: dropping null-valued entries, converting between HashMap and
 * Bundle, and swapping keys with values.
 */
package com.jalrarix.poscore.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Maps {
    public static void trim(Map<?,?> map) {
        // Keys are collected first and removed afterwards, because removing them during keySet
        // iteration would throw ConcurrentModificationException.
        ArrayList<Object> list = new ArrayList<Object>();
        for (Object o : map.keySet()) {
            if (map.get(o) == null) {
                list.add(o);
            }
        }
        for (Object o : list) {
            map.remove(o);
        }
    }

    public static Bundle toBundle(HashMap<String, String> map) {
        // Null in gives null out, in both conversion directions.
        if (map == null) {
            return null;
        }
        Bundle b = new Bundle();
        for (String k : map.keySet()) {
            b.putString(k, map.get(k));
        }
        return b;
    }

    public static HashMap<String, String> toHashMap(Bundle b) {
        if (b == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String s : b.keySet()) {
            // Bundle.getString returns null for a non-String value.
            map.put(s, b.getString(s));
        }
        return map;
    }

    public static HashMap<String, String> swipKV(HashMap<String, String> map) {
        HashMap<String, String> r = new HashMap<String, String>();
        for (String k : map.keySet()) {
            String v = map.get(k);
            // Duplicate values collapse into one entry, and the key iterated last wins, in
            // unspecified HashMap order.
            r.put(v, k);
        }
        return r;
    }

}
