/*
 * Static entry points for setups without OSGI. They register syntax parsers, default values, class
 * derivations and class mappings in shared registries, and they read a config file through
 * ConfigSourceFile. Registrations are looked up while a file is parsed and post-processed, so they
 * take effect only for reads started after them.
 */
package com.dalvelia.config.file;

import com.dalvelia.config.defaults.ConfigClasses;
import com.dalvelia.config.defaults.ConfigDefaults;
import com.dalvelia.config.file.internal.ConfigFileParser;
import com.dalvelia.config.file.internal.syntax.ISyntaxParser;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.nodes.ICfgNode;

import java.io.File;
import java.io.InputStream;

public class ConfigFactoryNoOSGI {

	public static void registerSyntaxParser(String qName, ISyntaxParser parser) {
		ConfigFileParser.registerSyntaxParser(qName, parser);
	}

	/**
	 * The stream is parsed with no config file attached, and the resulting tree is merged into the
	 * shared defaults. Any failure is printed, not thrown, so the caller gets no error.
	 */
	public static void registerDefaults(String bundleName, InputStream in) {
		try {
			// parse the default values
			ConfigNode defs = ConfigSourceFile.parseStream(in, null);

			ConfigDefaults.getInstance().addDefaults(defs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void registerDerive(String classDerived, String className) {
		ConfigClasses.getInstance().registerDerive(classDerived, className);
	}
	
	public static void registerMapping(String classRequestName, String classMapTo) {
		ConfigClasses.getInstance().registerMapping(classRequestName, classMapTo);
	}
	
	public static ICfgNode readFile(File xmlFile) throws Exception {
		// Reads with both defaults and variable resolution turned on.
		return readFile(xmlFile, true, true);
	}

	public static ICfgNode readFile(File xmlFile, boolean applyDefaults, boolean resolveVariables) throws Exception {
		return new ConfigSourceFile(xmlFile).readFile(applyDefaults, resolveVariables);
	}
}
