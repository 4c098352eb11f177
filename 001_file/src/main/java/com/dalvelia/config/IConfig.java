package com.dalvelia.config;

/**
 * Read access to a parsed configuration tree.
 */
public interface IConfig {

	/**
	 * @param key dotted key path, e.g. "renderer.volshop.url"; a braced part such as {x.y} is one key
	 * @return the text of the value at that path, or null when there is no value there
	 */
	String getString(String key);
}
