/*
 * Handles "root" elements by creating a parentless node named root, which is pushed because it
 * differs from the current node. endElement never pops it, so it becomes ConfigFileParser's
 * result.
 */
package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.file.internal.util.SyntaxParserUtil;
import com.dalvelia.config.nodes.ICfgNode;

import org.xml.sax.Attributes;

public class RootParser implements ISyntaxParser {
	@Override
	public ICfgNode startElement(Object parserContext, ICfgNode currNode, String qName, Attributes attributes) {
		return SyntaxParserUtil.createCfgNode(parserContext, null, "root", null, attributes);
	}

	@Override
	public boolean endElement(Object parserContext, ICfgNode currNode, String qName) {
		// Do not pop Nodes
		return false;
	}

}
