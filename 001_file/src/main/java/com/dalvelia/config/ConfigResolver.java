package com.dalvelia.config;

import java.io.File;

/**
 * Locates the configuration file: config/&lt;name&gt; under the product base.
 */
public class ConfigResolver {

	/**
	 * System property naming the product base folder when no location is given; without it the
	 * working directory is the product base.
	 */
	public static final String PRODUCT_BASE_PROPERTY = "dalvelia.base";

	/**
	 * The old file name is taken only when the file with the current name is missing and the old
	 * one exists; otherwise the current name is returned, existing or not.
	 */
	public static File detectConfig(String configFileName, String configFileNameOld, String location) {
		// A null location means the product base property, else the working directory.
		if (location == null) {
			location = System.getProperty(PRODUCT_BASE_PROPERTY, System.getProperty("user.dir"));
		}
		File configFolder = new File(location, "config");
		File file = new File(configFolder, configFileName);
		File old = new File(configFolder, configFileNameOld);
		// Example: with only the old name present, the old file is returned. Once both exist, the
		// current name wins.
		return !file.exists() && old.exists() ? old : file;
	}
}
