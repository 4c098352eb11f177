package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.file.internal.util.SyntaxParserUtil;
import com.dalvelia.config.nodes.ICfgNode;

import org.xml.sax.Attributes;

/**
 * A content element starts a fresh root node, ignoring the current one.
 */
public class LegacyContentParser implements ISyntaxParser {
	@Override
	public ICfgNode startElement(Object parserContext, ICfgNode currNode, String qName, Attributes attributes) {
		//A content section is just a root section
		return SyntaxParserUtil.createCfgNode(parserContext, null, "root", null, attributes);
	}

	/**
	 * The root stays on the stack so getRoot can return it.
	 */
	@Override
	public boolean endElement(Object parserContext, ICfgNode currNode, String qName) {
		// Do not pop Nodes
		return false;
	}

}
