/*
 * Abstract IPrepaidPlugin base whose parameter methods do nothing, so a subclass overrides them
 * only if it uses parameters.
 */
package com.jalrarix.prepaid;

import java.util.HashMap;

/**
 * Base of prepaid plugins. setParams does nothing and getParams returns null unless a subclass
 * overrides them.
 */
public abstract class APrepaidPlugin implements IPrepaidPlugin {

	@Override
	public void setParams(HashMap<String, String> params) {
	}

	@Override
	public HashMap<String, String> getParams(String[] names) {
		return null;
	}

}
