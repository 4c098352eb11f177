package com.dalvelia.config.file.internal.util;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;

import org.xml.sax.Attributes;

/**
 * Creates the nodes of the configuration tree for the syntax parsers; the caller attaches them.
 */
public class SyntaxParserUtil {

	/**
	 * New node with the given key; the element's class attribute becomes its class.
	 */
	public static ICfgNode createCfgNode(Object parserContext, ICfgNode parent, String qName, String key, Attributes attributes) {
		// Without a class attribute the node's class is null, so it gets no class defaults.
		return new ConfigNode(key, attributes.getValue("class"));
	}

	/**
	 * New node keyed by the element's key attribute, else by the element name.
	 */
	public static ICfgNode createCfgNode(Object parserContext, ICfgNode parent, String qName, Attributes attributes) {
		// Example: <renderer> is stored at "renderer", and <volshop key='k'> at "k".
		String key = attributes.getValue("key");
		return createCfgNode(parserContext, parent, qName, key != null ? key : qName, attributes);
	}
}
