/*
 * Handles legacy cfg elements. A dotted key becomes a chain of nested nodes. An element without a
 * type opens a node that is pushed. An element with a type stores a StringValue that receives the
 * element's text after ${var:} substitution. One context per parse carries the running order
 * counter and the value being filled.
 */
package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.file.internal.util.SyntaxParserUtil;
import com.dalvelia.config.internal.StringValue;
import com.dalvelia.config.nodes.ICfgNode;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public class LegacyCfgParser implements ISyntaxParser
{
	protected static final String CtxId = "LegacyCfg";
	public static final class Context {
		/**
		 * A running number for elements that have no order attribute. It is shared across the
		 * whole document.
		 */
		public int defNr;
		public StringValue currVal;
	}

	@Override
	public String getContextId() {
		return CtxId;
	}
	
	@Override
	public Object createContext() {
		return new Context();
	}
	
	@Override
	public ICfgNode startElement(Object parserContext, 
			ICfgNode currNode, String qName, Attributes attributes) {
		Context ctx = (Context)parserContext;
		String key = attributes.getValue("key");
		String type = attributes.getValue("type");

		// Start Data Value
		int order;
		String ordr = attributes.getValue("order");
		if (ordr != null) {
			order = Integer.parseInt(ordr);
		} else {
			// An explicit order does not advance the counter. For example, unordered, order="5",
			// unordered gives 0, 5, 1. Without a key, that number becomes the key.
			order = ctx.defNr++;
		}

		// Without name, use order
		if (key == null) {
			key = order + "";
		}

		// Start a node which is related only to a key
		if (type == null) {
			// Key "a.b" creates node a under the current node and b under a. Only b is returned
			// and pushed, so the single pop at the end returns to the original node.
			StringTokenizer tok = new StringTokenizer(key, ".");
			while (tok.hasMoreTokens()) {
				String k = tok.nextToken();
				ICfgNode newNode = SyntaxParserUtil.createCfgNode(parserContext, currNode, qName, k, attributes);
				currNode.put(k, newNode);
				currNode = newNode;
			}
			return currNode;
		}

		// Resolve Start
		{
			// Every token but the last becomes a nested node, and the last token names the value.
			// Nothing is pushed, so endElement reports false.
			ICfgNode valueNode = currNode;
			StringTokenizer tok = new StringTokenizer(key, ".");
			while (tok.hasMoreTokens()) {
				String k = tok.nextToken();
				if (tok.hasMoreTokens()) {
					ICfgNode newNode = SyntaxParserUtil.createCfgNode(parserContext, valueNode, qName, k, attributes);
					valueNode.put(k, newNode);
					valueNode = newNode;
				} else {
					key = k;// Last Token
				}
			}
			
			//Initialize Value: every type keeps the element's text
			ctx.currVal = new StringValue();
			
			//Store Result		
			valueNode.put(key, ctx.currVal);
		}
		
		//Do not change currNode
		return currNode;
	}
	
	@Override
	public void characters(Object parserContext, ICfgNode currNode, String value) {
		Context ctx = (Context)parserContext;
		
		// A node-only element has no pending value, so its text is ignored.
		if (ctx.currVal == null) {
			return;
		}

		// Resolve Variable
		int varIdx = value.indexOf("${var:");
		if(varIdx>=0) {
			int keyIdx = varIdx + "${var:".length();
			// The key ends at the default's separator bar, or at the brace when there is no default.
			String key = value.substring(keyIdx, value.indexOf("}", keyIdx)).split("\\|")[0];
			System.out.println("key=" + key + ".");
			String resolved = System.getProperty(key);
			if(resolved==null) {
				int defIdx = keyIdx + key.length() + 1;
				String def = value.charAt(defIdx - 1) == '|' ? value.substring(defIdx, value.indexOf("}", defIdx)) : "";
				resolved = def;
			}
			int endIdx = value.indexOf("}", keyIdx) + 1;
			value = value.substring(0, varIdx) + resolved + value.substring(endIdx);
		}

		// Store raw value
		if(!value.isEmpty()) {
			ctx.currVal.setValue(value);
		}
	}

	@Override
	public boolean endElement(Object parserContext, ICfgNode currNode, String qName) {
		Context ctx = (Context)parserContext;
		
		// Node-only elements pop the node they pushed. Typed elements only clear the pending
		// value.
		boolean popStack = true;

		//Prepare Value
		if (ctx.currVal != null) {
			popStack = false;
			ctx.currVal = null;
		}
		
		return popStack;
	}
}
