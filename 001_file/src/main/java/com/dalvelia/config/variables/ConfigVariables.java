package com.dalvelia.config.variables;

import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.internal.StringValue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves ${var:name|default} in the string values of a tree: the system property name, else
 * default.
 */
public class ConfigVariables {

	/**
	 * Group 1 is the name up to | or }, and group 2 is the default up to }. Without | nothing
	 * matches and the text stays as it is.
	 */
	protected static final Pattern VAR = Pattern.compile("\\$\\{var:([^|}]*)\\|([^}]*)\\}");

	private static final ConfigVariables instance = new ConfigVariables();

	public static ConfigVariables getInstance() {
		return instance;
	}

	/**
	 * Every occurrence in every string value; a resolved value is put as a new StringValue, since
	 * values filled from the defaults are shared with the registry.
	 */
	public void resolveVariables(ConfigNode node) {
		for (Map.Entry<String, Object> e : node.getChildren().entrySet()) {
			Object v = e.getValue();
			if (v instanceof ConfigNode) {
				resolveVariables((ConfigNode) v);
			} else if (v instanceof StringValue) {
				String s = ((StringValue) v).getValue();
				if (s != null && s.contains("${var:")) {
					// quoteReplacement keeps $ and \ in a property value literal. Example: with
					// cfgtest.set=S, "${var:cfgtest.set|x}-${var:cfgtest.unset|y}" becomes "S-y".
					e.setValue(new StringValue(VAR.matcher(s).replaceAll(
							m -> Matcher.quoteReplacement(System.getProperty(m.group(1), m.group(2))))));
				}
			}
		}
	}
}
