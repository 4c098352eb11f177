package com.dalvelia.config.file.internal.syntax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for parsers with a fixed context id given at construction, so instances can share or
 * separate contexts.
 */
public abstract class SyntaxContextParser implements ISyntaxParser
{
	protected static final Logger LOG = LoggerFactory.getLogger(SyntaxContextParser.class);

	protected String ctxId;
	
	public SyntaxContextParser(String ctxId) {
		this.ctxId = ctxId;
	}
	
	@Override
	public String getContextId() {
		return ctxId;
	}
	
	/**
	 * Simple cast, must return the parser context to work properly
	 * @param context context object created by createContext
	 * @return parser context
	 */
	protected abstract Object getContext(Object context);
}
