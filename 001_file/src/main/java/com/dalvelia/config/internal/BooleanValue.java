package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * Boolean value of the configuration tree; holds the element's text as read.
 */
public class BooleanValue implements ICfgValue {

	/**
	 * Not parsed or checked here; getString returns this text unchanged.
	 */
	protected final String value;

	public BooleanValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
