/*
 * Base for plugins whose parameter methods do nothing: setParams ignores its map and getParams
 * returns null.
 */
package com.jalrarix.plugin;

import java.util.HashMap;

public abstract class APosPlugin implements IPosPlugin {

	@Override
	public void setParams(HashMap<String, String> params) {
	}

	@Override
	public HashMap<String, String> getParams(String[] keys) {
		return null;
	}

}
