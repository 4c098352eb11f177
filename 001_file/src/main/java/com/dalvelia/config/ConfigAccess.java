package com.dalvelia.config;

import com.dalvelia.config.file.ConfigSourceFile;

/**
 * Static access to the active configuration; a ConfigSourceFile at the default location unless
 * another source was set.
 */
public class ConfigAccess {

	private static IConfigSource source;

	/**
	 * Makes the given source the active one for all later getConfig calls.
	 */
	public static synchronized void setConfigSource(IConfigSource configSource) {
		source = configSource;
	}

	public static synchronized IConfig getConfig() {
		// Created on first use under the lock, so concurrent callers share one default source.
		// Setting null brings the default back on the next call.
		if (source == null) {
			source = new ConfigSourceFile();
		}
		return source.getRoot();
	}
}
