/*
 * Lazily creates and caches one object per key class, using the implementation class mapped to
 * that key in configs and instantiating it through its no-argument constructor. as() supplies one
 * shared loader. When instantiation fails, the error is printed and null is returned without
 * caching, so a later call tries again.
 */
package com.jalrarix.poscore.install;

import java.util.HashMap;
import java.util.Iterator;

final class TServiceLoader {
	private static TServiceLoader instance = null;
	private final HashMap<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	private final HashMap<Class<?>, Class<?>> configs = new HashMap<Class<?>, Class<?>>();

	private TServiceLoader() {
	}

	final static TServiceLoader as() {
		if (instance == null) {
			instance = new TServiceLoader();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	final <T> T getService(Class<?> key) {

		Object obj = services.get(key);

		if (obj == null) {
			Class<?> imp = configs.get(key);
			try {
				obj = imp.newInstance();
				services.put(key, obj);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return (T) obj;
	}

	final Iterator<Object> getServices() {
		return services.values().iterator();
	}

	/**
	 * Only the cached instances are cleared and configs is kept, so getService will create fresh
	 * objects.
	 */
	final void clear() {
		services.clear();
	}
}
