package com.dalvelia.config.defaults;

import com.dalvelia.config.internal.ConfigNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Registry of the default values registered by bundles, in one tree laid out like a
 * configuration. A read configuration gets the defaults at its own paths, and a node with a class
 * also gets those of every defaults node with that class (see ConfigClasses).
 */
public class ConfigDefaults {

	private static final ConfigDefaults instance = new ConfigDefaults();

	protected final ConfigNode defaults = new ConfigNode(null, null);

	public static ConfigDefaults getInstance() {
		return instance;
	}

	/**
	 * Merges a defaults tree in; a value or node class registered later replaces an earlier one at
	 * the same path.
	 */
	public synchronized void addDefaults(ConfigNode defs) {
		merge(defaults, defs);
	}

	protected void merge(ConfigNode into, ConfigNode from) {
		for (Map.Entry<String, Object> e : from.getChildren().entrySet()) {
			if (e.getValue() instanceof ConfigNode) {
				ConfigNode n = (ConfigNode) e.getValue();
				Object old = into.getChildren().get(e.getKey());
				// An existing node, when no new class is given, is merged into as it is and keeps
				// its class.
				if (!(old instanceof ConfigNode) || n.getConfigClass() != null) {
					// a class given later replaces the node, which takes over what the former one held
					ConfigNode made = new ConfigNode(e.getKey(), n.getConfigClass());
					into.put(e.getKey(), made);
					old = made;
				}
				merge((ConfigNode) old, n);
			} else {
				// A value replaces whatever is at the key, a node included.
				into.getChildren().put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Fills, in place, what the tree lacks; what it has stays.
	 */
	public synchronized void applyDefaults(ConfigNode root) {
		apply(root, Collections.singletonList(defaults));
	}

	/**
	 * Nodes are created anew, values are shared with the registry. The defaults at the node's path
	 * come first, then those of its classes, nearest first.
	 */
	protected void apply(ConfigNode node, List<ConfigNode> defs) {
		// Copied so that the class defaults added here do not reach the caller's list.
		List<ConfigNode> all = new ArrayList<>(defs);
		if (node.getConfigClass() != null) {
			// Nodes of the class are searched in the whole registry, not only below this path.
			for (String c : ConfigClasses.getInstance().getDefaultClasses(node.getConfigClass())) {
				collect(defaults, c, all);
			}
		}
		Map<String, Object> children = node.getChildren();
		for (ConfigNode d : all) {
			for (Map.Entry<String, Object> e : d.getChildren().entrySet()) {
				Object v = e.getValue();
				// What the tree has wins, then the earliest entry in the list. Nodes are empty
				// copies that the recursion below fills.
				children.putIfAbsent(e.getKey(),
						v instanceof ConfigNode ? new ConfigNode(e.getKey(), ((ConfigNode) v).getConfigClass()) : v);
			}
		}
		for (Map.Entry<String, Object> e : children.entrySet()) {
			if (e.getValue() instanceof ConfigNode) {
				List<ConfigNode> sub = new ArrayList<>();
				for (ConfigNode d : all) {
					// Only defaults nodes at the same key are passed down; a default value at that
					// key adds nothing to a child node.
					if (d.getChildren().get(e.getKey()) instanceof ConfigNode) {
						sub.add((ConfigNode) d.getChildren().get(e.getKey()));
					}
				}
				apply((ConfigNode) e.getValue(), sub);
			}
		}
	}

	protected void collect(ConfigNode node, String configClass, List<ConfigNode> out) {
		// The registry root has no class and never matches.
		if (configClass.equals(node.getConfigClass())) {
			out.add(node);
		}
		for (Object child : node.getChildren().values()) {
			if (child instanceof ConfigNode) {
				collect((ConfigNode) child, configClass, out);
			}
		}
	}
}
