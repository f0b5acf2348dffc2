/*
 * Reflection and caller-identity helpers for code answering Binder calls. getDeclaredMethods
 * collects public instance methods up a class chain into a map keyed by name@arity.
 * checkPermission tests whether the current Binder caller's package holds a permission and caches
 * approvals. getCaller only resolves the caller's package name.
 */
package com.jalrarix.poscore.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;

public class VM {

    public static void getDeclaredMethods(HashMap<String, Method> map, Class<?> c, Class<?> base) {
        // Recursion stops at null, at Object or at the given base class, so the methods of base
        // and of everything above it are excluded.
        if (c == null || c == Object.class || c == base) {
            return;
        }

        for (Method m : c.getDeclaredMethods()) {
            int mod = m.getModifiers();
            if (Modifier.isStatic(mod) || !Modifier.isPublic(mod)) {
                continue;
            }
            // Keys combine name and parameter count, so overloads with the same arity overwrite
            // each other, and a superclass method replaces a subclass one with the same key.
            String name = m.getName() + "@" + m.getParameterTypes().length;
            map.put(name, m);
            m.setAccessible(true);
        }
        getDeclaredMethods(map, c.getSuperclass(), base);

    }

    private static HashSet<Long> okSet = new HashSet<Long>();

    public static boolean checkPermission(Context con, String permission) {
    	PackageManager pm = con.getPackageManager();

        int uid = Binder.getCallingUid();
        int pid=Binder.getCallingPid();
        // The cache key mixes uid, permission hash and pid into one long; only successful checks
        // are added, so a denial is evaluated again on every call.
        Long ts=uid*1313131313131313L+permission.hashCode();
        ts=ts*131313131313133L+pid;
        if (okSet.contains(ts)) {
            return true;
        }
        System.out.println("uid:" + uid+" pid:"+pid);
        String caller = pm.getNameForUid(uid);
        System.out.println("caller:>>>>>>>" + caller);
        if (caller==null) {
            return false;
        }
		// The caller's package must both request the permission in its manifest and hold it at
		// runtime according to Context.checkPermission.
		for (PackageInfo pack : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            String name = pack.packageName;
            System.out.println("ins " + name );
            if (name.equals(caller)) {
                if (pack.requestedPermissions != null) {
                    for (String per : pack.requestedPermissions) {
                        System.out.println("   P>"+per);
                        if (permission.equals(per)
                                && con.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_GRANTED) {
                            okSet.add(ts);
                            return true;
                        }
                    }
                }
                // The scan stops after the caller's package whether or not the permission was
                // found.
                break;
            }

        }
        
        return false;
    }
    
    public static String getCaller(Context con) {
        PackageManager pm = con.getPackageManager();
        int uid = Binder.getCallingUid();
        System.out.println("uid:" + uid);
        String caller = pm.getNameForUid(uid);
        System.out.println("caller:>>>>>>>" + caller);
        
        return caller;
    }
}
