package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * Number value of the configuration tree; holds the element's text as read.
 */
public class NumberValue implements ICfgValue {

	/**
	 * Not parsed or checked here; getString returns this text unchanged.
	 */
	protected final String value;

	public NumberValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
