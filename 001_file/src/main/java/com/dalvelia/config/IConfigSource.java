package com.dalvelia.config;

/**
 * Source of the configuration tree.
 */
public interface IConfigSource {

	/**
	 * @param location product base folder to look for the configuration in
	 */
	void setLocation(String location);

	/**
	 * @return product base folder path
	 */
	String getLocation();

	/**
	 * @return root of the configuration tree, read on first use
	 */
	IConfig getRoot();
}
