/*
 * Simple value parser that stores a NumberValue built from the element's value attribute or text,
 * under the resolved key.
 */
package com.dalvelia.config.file.internal.syntax;

import com.dalvelia.config.internal.NumberValue;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

public class NumberParser extends SimpleValueParser {
	
	@Override
	protected ICfgValue createCfgValue(SimpleValueParser.Context parserContext, ICfgNode currNode, String qName, String key, String value) {
		return new NumberValue(value);
	}
}
