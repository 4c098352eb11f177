/*
 * Fallback for element names with no registered parser. It creates a child node, adds it to the
 * current node under that node's key, and returns it so it is pushed. endElement always pops it
 * again.
 */
package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.file.internal.util.SyntaxParserUtil;
import com.dalvelia.config.nodes.ICfgNode;

import org.xml.sax.Attributes;

public class NodeParser implements ISyntaxParser {
	
	@Override
	public ICfgNode startElement(Object parserContext, ICfgNode currNode, String qName, Attributes attributes) {
		
		ICfgNode node = SyntaxParserUtil.createCfgNode(parserContext, currNode, qName, attributes);
		currNode.put(node.getKey(), node);
		
		return node;
	}

	@Override
	public boolean endElement(Object parserContext, ICfgNode currNode, String qName) {
		
		return true;
	}

}
