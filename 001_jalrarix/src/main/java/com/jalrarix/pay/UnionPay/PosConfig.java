/*
 * Holds terminal configuration as string name/value pairs, either parsed from "name=value" text
 * lines or copied from a map. Getters look up a key, optionally with a default or integer parsing.
 * getExConfig adds the "EX_" prefix to the key. putConfig merges updates, and a null value deletes
 * the key.
 */
package com.jalrarix.pay.UnionPay;

import java.util.HashMap;

public class PosConfig {

    public static String Name_TPDU = "TPDU";
    public static String Name_TerminalNo = "TerminalNo";
    public static String Name_MerchantNo = "MerchantNo";
    public static String Name_BatchNo = "BatchNo";
    public static String Name_UserID = "UserID";
    public static String Name_Server = "Server";
    public static String Name_Number = "Number";

    public static String Name_MainKey = "MainKey";

    public static String Name_PosEN = "EN";
    public static String Name_PosSN = "SN";

    public static String Name_MerchantName = "MerchantName";
    public static String Name_MName = "mname";
    public static String Name_MCode = "mcode";

    public static String Name_Timeout = "Timeout";

    public static String Name_EX = "EX_";

    private HashMap<String, String> map = new HashMap<String, String>();

    public PosConfig(String conf) {
        // CRLF is replaced first so it becomes a single newline rather than an empty extra line.
        // Lone CRs are converted next.
        conf = conf.replace("\r\n", "\n");
        conf = conf.replace('\r', '\n');

        String ts[] = conf.split("\n");
        for (String s : ts) {
            int i = s.indexOf('=');
            // Lines without '=' or with an empty name are skipped. The split is at the first '=',
            // so values may contain '='. A later duplicate name overwrites an earlier one.
            if (i <= 0)
                continue;

            String name = s.substring(0, i).trim();
            String value = s.substring(i + 1).trim();

            map.put(name, value);
        }
    }

    public PosConfig(HashMap<String, String> map) {
        // This is a shallow copy, so later puts or removes on the caller's map are not seen here.
        this.map = (HashMap<String, String>) map.clone();
    }

    public String getConfig(String name) {
        return map.get(name);
    }

    public String getExConfig(String name) {
        return map.get(Name_EX + name);
    }

    public String getExConfig(String name, String def) {
        String r = map.get(Name_EX + name);
        if (r == null)
            r = def;
        return r;
    }

    public String getConfig(String name, String def) {
        String r = map.get(name);
        if (r == null)
            r = def;
        return r;
    }

    /**
     * A missing value or one that is not an integer both yield def. Example: "abc" returns def.
     */
    public int getConfig(String name, int def) {
        String r = map.get(name);
        if (r != null)
            try {
                return Integer.parseInt(r);
            } catch (Exception e) {
                return def;
            }
        return def;

    }

    /**
     * Returns the live internal map, so changes to it change this configuration.
     */
    public HashMap<String, String> getMap() {
        return this.map;
    }

    public void putConfig(HashMap<String, String> m) {
        for (String p : m.keySet()) {
            String r = m.get(p);
            if (r == null)
                map.remove(p);
            else
                map.put(p, r);
        }
    }
}
