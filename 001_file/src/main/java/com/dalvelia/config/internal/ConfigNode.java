package com.dalvelia.config.internal;

import com.dalvelia.config.IConfig;
import com.dalvelia.config.file.internal.ConfigKeyTokenizer;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Node of a configuration tree: child nodes and values by key, in the order they were put. The
 * class (an element's class attribute) selects the registered defaults the node gets.
 */
public class ConfigNode implements ICfgNode, IConfig {

	protected final String key;
	protected final String configClass;
	/**
	 * Insertion order is kept, and a key put again keeps its place.
	 */
	protected final Map<String, Object> children = new LinkedHashMap<>();

	public ConfigNode(String key, String configClass) {
		this.key = key;
		this.configClass = configClass;
	}

	@Override
	public String getKey() {
		return key;
	}

	/**
	 * @return the node's class, or null
	 */
	public String getConfigClass() {
		return configClass;
	}

	/**
	 * @return live map of the child nodes (ConfigNode) and values (ICfgValue) by key
	 */
	public Map<String, Object> getChildren() {
		return children;
	}

	/**
	 * A node put where a node already is takes over what the former one held and its own entries
	 * win, so "a.b" and "a.c" put one after the other both end up under "a".
	 */
	@Override
	public void put(String key, ICfgNode child) {
		Object old = children.put(key, child);
		// Putting the same node again changes nothing. A value replaced by a node, or a node by a
		// value, is simply overwritten.
		if (old instanceof ConfigNode && old != child && child instanceof ConfigNode) {
			((ConfigNode) old).children.forEach(((ConfigNode) child).children::putIfAbsent);
		}
	}

	@Override
	public void put(String key, ICfgValue value) {
		children.put(key, value);
	}

	@Override
	public String getString(String key) {
		Object o = this;
		ConfigKeyTokenizer tok = new ConfigKeyTokenizer(key);
		while (tok.hasMoreTokens()) {
			// A path that goes on past a value gives null, e.g. "n.x" when n is a value.
			if (!(o instanceof ConfigNode)) {
				return null;
			}
			o = ((ConfigNode) o).children.get(tok.nextToken());
		}
		// A path that ends on a node gives null as well.
		return o instanceof ICfgValue ? ((ICfgValue) o).getValue() : null;
	}
}
