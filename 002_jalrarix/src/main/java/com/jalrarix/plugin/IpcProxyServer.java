/*
 * Serves reflective calls on a wrapped object. The constructor indexes the object's methods under
 * "name@argCount" keys and collects the bare names. doCmd reads the method name from params[0] and
 * the arguments from params[1], then invokes the method. It replies with cmdType 200 and the
 * return value, or with IPosCallBack.ERR_Info and the exception message. The name
 * "getSuportMethods" with no arguments is answered from the collected names, and nothing is
 * invoked.
 */
package com.jalrarix.plugin;

import com.jalrarix.poscore.Cmd;
import com.jalrarix.poscore.IPosCallBack;
import com.jalrarix.poscore.util.VM;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class IpcProxyServer {
	private final Object ins;
	public IpcProxyServer(Object ins, Class<?> superClass) {
		this.ins = ins;
		VM.getDeclaredMethods(map, ins.getClass(), APosPlugin.class);
		
		try {
			Method m = getClass().getMethod("getSuportMethods");
			if(m != null) {
				map.put(m.getName()+"@"+0, m);
			}
		} catch (Exception e) {
		}
		
		// Map keys are "name@argCount"; collect the plain method names
		HashSet<String> set = new HashSet<String>();
		for (String n : map.keySet()) {
			int i = n.indexOf('@');
			if(i > 0) {
				set.add(n.substring(0, i));
			}
		}
		names = set.toArray(new String[0]);
	}
	
	private final String[] names;
	
	/**
	 * The map is initialized at its declaration, so it already exists when the constructor body
	 * fills it.
	 */
	private final HashMap<String, Method> map = new HashMap<String, Method>();
	public Cmd doCmd(Cmd cmd) throws Exception {
		String name = (String)cmd.params[0];
		// A call with no arguments arrives with a null array.
		Object[] args = cmd.params[1] == null ? new Object[0] : (Object[])cmd.params[1];
		// For example, "xiaoFei" with two arguments is looked up as "xiaoFei@2", so only one
		// method per name and arity can be reached.
		name += "@"+args.length;
		if("getSuportMethods@0".equals(name)) {
			Cmd r = new Cmd();
			r.cmdType = 200;
			r.params = new Object[] {names};
			return r;
		}
		Method m = map.get(name);
		// This is thrown outside the try, so an unknown method reaches the caller as an exception
		// rather than as an ERR_Info reply.
		if(m == null) throw new IOException("not fount method: "+name);
		Object o;
		try {
			// An array arrives as Object[]: give it the array type the method takes (e.g. String[]).
			Class<?>[] types = m.getParameterTypes();
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Object[] && !types[i].isInstance(args[i]))
					args[i] = Arrays.copyOf((Object[]) args[i], ((Object[]) args[i]).length, (Class) types[i]);
			}
			o = m.invoke(ins, args);
			Cmd r = new Cmd();
			r.cmdType = 200;
			r.params = new Object[] {o};
			return r;
		} catch (Exception e) {
			Exception ex = e;
			if(ex instanceof InvocationTargetException) {				
				InvocationTargetException ite = (InvocationTargetException) ex;
				if(ite.getTargetException() instanceof Exception) {
					ex = (Exception)ite.getTargetException();
				}
			}
			ex.printStackTrace();
			Cmd r = new Cmd();
			r.cmdType = IPosCallBack.ERR_Info;
			// Appending "" turns a null message into the text "null".
			r.params = new Object[] {ex.getMessage()+""};
			return r;
		}
	}
	
	
}
