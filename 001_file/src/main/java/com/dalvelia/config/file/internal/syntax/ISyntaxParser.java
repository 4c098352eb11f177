package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.nodes.ICfgNode;

import java.io.File;

import org.xml.sax.Attributes;

public interface ISyntaxParser {

	/**
	 * Used by the main parser to aggregate one context for all parsers with the same id
	 * @return context id
	 */
	default String getContextId() {
		return null;
	}
	
	/**
	 * Create the context state object ('parserContext') for this parser
	 * @return Object with parser state
	 */
	default Object createContext() {
		return null;
	}

	/**
	 * Called when an xml-element is opened.
	 * <p>
	 * Usually here a cfg-node will be created, related to the xml-element.
	 * <p>
	 * Execution order will be from parent to child
	 * @param parserContext parser state
	 * @param currNode current cfg node
	 * @param qName xml element name
	 * @param attributes xml element attributes
	 * @return the cfg node to continue with; if it differs from currNode it is pushed on the node stack
	 */
	ICfgNode startElement(Object parserContext, ICfgNode currNode, String qName, Attributes attributes);

	/**
	 * Called with the collected xml-element content, right before the element is closed.
	 * @param parserContext parser state
	 * @param currNode current cfg node
	 * @param content xml element content
	 */
	default void characters(Object parserContext, ICfgNode currNode, String content) {
	}

	/**
	 * Called when an xml-element is closed.
	 * <p>
	 * Some complex components may do calculations here, some simple components may store the content here.
	 * <p>
	 * Execution order will be from child to parent
	 * @param parserContext parser state
	 * @param currNode current cfg node
	 * @param qName xml element name
	 * @return true if the current node belongs to this xml-element and has to be popped, false otherwise
	 */
	boolean endElement(Object parserContext, ICfgNode currNode, String qName);

	/**
	 * Called when an xml-document is complete
	 * @param parserContext parser state
	 * @param rootNode root node
	 * @param cfgFile path to configuration file
	 * @throws Exception if the post processing fails
	 */
	default void endDocument(Object parserContext, ICfgNode rootNode, File cfgFile) throws Exception {
	}
}
