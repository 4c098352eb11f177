/*
 * Shared base for elements that hold a single value. The start step records the key and value
 * attributes, the text fills in a missing value, and the end step asks the subclass to build the
 * value and stores it on the enclosing node. Nothing is pushed or popped.
 */
package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public abstract class SimpleValueParser extends SyntaxContextParser
{
	protected static final Logger LOG = LoggerFactory.getLogger(SimpleValueParser.class);

	public static final String CTX_ID = "SimpleValueParser";

	/**
	 * One instance is shared by all subclasses that use CTX_ID during a parse. It holds the key
	 * and value of one element from start to end and is cleared afterwards.
	 */
	public static class Context {
		public String k;
		public String v;
	}
	
	public SimpleValueParser() {
		super(CTX_ID);
	}

	public SimpleValueParser(String ctxId) {
		super(ctxId);
	}
	
	//Abstract
	protected abstract ICfgValue createCfgValue(Context parserContext, ICfgNode currNode, String qName, String key, String value);
	
	//Impl
	@Override
	public Object createContext() {
		return new Context();
	}
	
	@Override
	protected Context getContext(Object context) {
		return (Context)context;
	}
	
	@Override
	public ICfgNode startElement(Object parserContext, 
			ICfgNode currNode, String qName, Attributes attributes) {
		Context ctx = getContext(parserContext);
		
		ctx.k = attributes.getValue("key");
		ctx.v = attributes.getValue("value");
		
		// With no key attribute the element name is used, so <number value="5"/> is stored under
		// "number".
		if(ctx.k==null) {
			ctx.k = qName;
		}
		
		if(LOG.isTraceEnabled()) {
			LOG.trace(ctx.k + " || " + ctx.v);
		}
		
		return currNode;
	}
	
	@Override
	public void characters(Object parserContext, ICfgNode currNode, String content) {
		Context ctx = getContext(parserContext);
		
		// A value attribute wins over the text: <string key="a" value="x">y</string> stores "x".
		// Without either one, the value is the empty buffered text.
		if(ctx.v != null) {
			//Prevent changing a value already given as attribute
			return;
		}
		ctx.v = content;
	}

	@Override
	public boolean endElement(Object parserContext, ICfgNode currNode, String qName) {
		Context ctx = getContext(parserContext);
		
		//Get Values
		String key = ctx.k;
		String value = ctx.v;
		
		//Process Values
		ICfgValue cfgValue = createCfgValue(ctx, currNode, qName, key, value);
		
		//Store Value
		((ConfigNode)currNode).put(key, cfgValue);

		//Reset
		resetContext(ctx);
		
		//Never pop Stack
		return false;
	}
	
	/**
	 * Clearing the fields keeps a previous element's value from being reused by the next element
	 * that shares this context.
	 */
	protected void resetContext(Context context) {
		context.k = null;
		context.v = null;
	}
}
