package com.dalvelia.config.nodes;

/**
 * Node of the configuration tree with named child nodes and values.
 */
public interface ICfgNode {

	/**
	 * @return key of this node under its parent
	 */
	String getKey();

	/**
	 * Adds or replaces the child node at key.
	 */
	void put(String key, ICfgNode child);

	/**
	 * Adds or replaces the value at key.
	 */
	void put(String key, ICfgValue value);
}
