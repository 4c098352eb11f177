package com.dalvelia.config.nodes;

/**
 * Leaf value of the configuration tree.
 */
public interface ICfgValue {

	/**
	 * @return the value's text as read, or null
	 */
	String getValue();
}
