package com.dalvelia.config.internal;

import com.dalvelia.config.nodes.ICfgValue;

/**
 * Period value of the configuration tree; holds the element's text as read.
 */
public class PeriodValue implements ICfgValue {

	/**
	 * Not parsed or checked here, e.g. "5m" stays "5m".
	 */
	protected final String value;

	public PeriodValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
