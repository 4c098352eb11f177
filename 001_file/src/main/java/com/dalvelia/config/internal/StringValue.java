/*
 * Value of the configuration tree whose text can be set after construction; getValue returns null
 * until a value is given.
 */
package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * String value of the configuration tree.
 */
public class StringValue implements ICfgValue {

	protected String value;

	public StringValue() {
	}

	public StringValue(String value) {
		this.value = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
