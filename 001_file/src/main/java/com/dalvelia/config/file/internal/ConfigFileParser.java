/*
 * A SAX handler that builds the config tree. Each element is sent by its qName to a registered
 * ISyntaxParser, and names with no entry fall back to NodeParser. A parser stack pairs each start
 * tag with its end tag. A node stack holds the node being filled: a parser pushes only when it
 * returns a different node, and it pops only when its endElement returns true. Parsers with the
 * same context id share one context object per parse. The node left on top of the stack at the end
 * is the root.
 */
package com.dalvelia.config.file.internal;

import com.dalvelia.config.file.internal.syntax.BooleanParser;
import com.dalvelia.config.file.internal.syntax.DefaultsParser;
import com.dalvelia.config.file.internal.syntax.ISyntaxParser;
import com.dalvelia.config.file.internal.syntax.LegacyCfgParser;
import com.dalvelia.config.file.internal.syntax.LegacyContentParser;
import com.dalvelia.config.file.internal.syntax.NodeParser;
import com.dalvelia.config.file.internal.syntax.NumberParser;
import com.dalvelia.config.file.internal.syntax.PeriodParser;
import com.dalvelia.config.file.internal.syntax.RootParser;
import com.dalvelia.config.file.internal.syntax.StringParser;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigFileParser extends DefaultHandler {
	
	/**
	 * Static and shared by every parse, so registrations reach all later parses.
	 */
	protected static final Map<String, ISyntaxParser> syntaxParsers;
	static {
		syntaxParsers = new HashMap<>();
		
		// Default ones
		syntaxParsers.put("content", new LegacyContentParser());
		syntaxParsers.put("cfg", new LegacyCfgParser());
		syntaxParsers.put("root", new RootParser());
		syntaxParsers.put("string", new StringParser());
		syntaxParsers.put("number", new NumberParser());
		syntaxParsers.put("boolean", new BooleanParser());
		syntaxParsers.put("period", new PeriodParser());
		syntaxParsers.put("defaults", new DefaultsParser());
	}
	
	public static void registerSyntaxParser(String qName, ISyntaxParser parser) {
		// Registering an existing name, including a built-in one such as "string", replaces that
		// parser.
		syntaxParsers.put(qName, parser);
	}
	
	public static void registerDefaults(String bundleName, InputStream in) {
	}
	
	protected static final ISyntaxParser defaultSyntaxParser = new NodeParser();
	
	//State
	protected Map<String, Object> parserContexts = new HashMap<>();
	protected File cfgFile;
	protected ICfgNode root;
	/**
	 * A start step that pushes a node must be matched by an endElement that returns true, or the
	 * stacks get out of step.
	 */
	protected Deque<ICfgNode> stackConfig = new ArrayDeque<>();
	protected Deque<ISyntaxParser> stackParser = new ArrayDeque<>();
	protected StringBuilder buf;
	
	// Parser
	public ConfigFileParser(File cfgFile) {
		this.cfgFile = cfgFile;
	}
	
	// Util
	protected ISyntaxParser resolveSyntaxParser(String qName) {
		ISyntaxParser parser = syntaxParsers.get(qName);
		if(parser==null) {
			parser=defaultSyntaxParser;
		}
		return parser;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		//Noop to allow DTD declaration
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		//Find Parser
		ISyntaxParser currParser = resolveSyntaxParser(qName);
		stackParser.push(currParser);
		
		//Get Parser-Context
		Object ctx = parserContexts.get(currParser.getContextId());
		if(ctx==null) {
			parserContexts.put(currParser.getContextId(), ctx = currParser.createContext());
		}
		
		// Arrived at Node
		ICfgNode currNode = stackConfig.peek();
		ICfgNode nextNode = currParser.startElement(ctx, currNode, qName, attributes);
		if (nextNode!=currNode) {
			stackConfig.push(nextNode);
		}
		
		//Initialize the Buffer
		buf = new StringBuilder();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		//Append Content to buf
		buf.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		//Get Parser
		ISyntaxParser currParser = stackParser.pop();
		Object ctx = parserContexts.get(currParser.getContextId());
		
		// Entering Node
		ICfgNode currNode = stackConfig.peek();
		// The content is given before endElement, so parsers can store it before they decide
		// whether to pop.
		currParser.characters(ctx, currNode, buf.toString());
		if(currParser.endElement(ctx, currNode, qName)) {
			stackConfig.pop();
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		try {
			//Notify all parsers, in case they have something too do, after the whole doc has been completed
			Iterator<ISyntaxParser> itr = syntaxParsers.values().iterator();
			while(itr.hasNext()) {
				ISyntaxParser p = itr.next();
				Object parserContext = parserContexts.get(p.getContextId());
				if(parserContext!=null) {
					p.endDocument(parserContext, stackConfig.peek(), this.cfgFile);
				}
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
	
	public ConfigNode getRoot() {
		// Root-type parsers create a parentless node and never pop it, so that node is still on
		// top here.
		return (ConfigNode)stackConfig.peek();
	}
}
