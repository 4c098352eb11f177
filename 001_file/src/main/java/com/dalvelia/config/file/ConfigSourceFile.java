/*
 * Locates a cfg.xml file, makes sure its folder exists, and lazily parses it into a ConfigNode
 * tree. Defaults are applied and variables resolved once, on the first getRoot call. Paths come
 * either from an explicit file or from ConfigResolver detection. A later getRoot call returns the
 * cached tree.
 */
package com.dalvelia.config.file;

import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.IConfigSource;
import com.dalvelia.config.defaults.ConfigDefaults;
import com.dalvelia.config.file.internal.ConfigFileParser;
import com.dalvelia.config.internal.ConfigNode;
import com.dalvelia.config.variables.ConfigVariables;
import com.dalvelia.event.EventManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigSourceFile implements IConfigSource {

	private static final Logger Log = LoggerFactory.getLogger(ConfigSourceFile.class);

	protected static final String configSubFolder = "config";
	protected static final String productSubFolder = "dalvelia";
	protected static final String configFileName = "cfg.xml";
	protected static final String configFileNameOld = "config.xml";

	protected File configBase;
	protected File productBase;
	protected File configFile;

	/**
	 * The cached tree. It stays null until the first getRoot call finishes reading.
	 */
	protected volatile ConfigNode root;

	public ConfigSourceFile() {
	}

	public ConfigSourceFile(File configFile) {
		initPaths(configFile);
	}

	public void setLocation(String location) {
		initPaths(location);
	}

	/**
	 * A bare instance resolves its paths here on first use, so the method never returns a null
	 * base.
	 */
	public String getLocation() {
		if (productBase == null) {
			initPaths((String) null);
		}
		return productBase.getAbsolutePath();
	}

	protected void initPaths(String location) {
		File configFile = ConfigResolver.detectConfig(configFileName, configFileNameOld, location);

		initPaths(configFile);

		Log.info("{{}} Config file location: {}",
				 EventManager.getInstance() != null ? 
					EventManager.getInstance().getSessionId()
					: "NOSESSION", configFile.getAbsolutePath());
	}

	/**
	 * The config base is the file's parent folder, and the product base is that folder's parent.
	 * For example, /x/dalvelia/config/cfg.xml gives /x/dalvelia/config and /x/dalvelia. Missing
	 * folders are created before the file check.
	 */
	protected void initPaths(File configFile)
	{
		this.configFile = configFile;
		configBase = configFile.getParentFile();
		productBase = configBase.getParentFile();
		if (!configBase.exists()) {
			configBase.mkdirs();
		}
		// Initialize config file, if not already existing
		if (!configFile.exists()) {
			initFile();
		}
	}

	/**
	 * This hook is empty, so a missing file is still missing when readFile later opens it.
	 */
	protected void initFile() {
	}

	/**
	 * Double-checked lazy load: the tree is read once per instance; root is volatile, so the
	 * unsynchronized first check sees only a fully read tree.
	 */
	public IConfig getRoot() {
		if (root == null) {
			synchronized (this) {
				// configFile is still null only for a no-argument instance whose location was
				// never set.
				if (configFile == null) {
					initPaths((String) null);
				}
				if (root == null) {
					root = readFile(true, true);
				}
			}
		}
		return root;
	}

	/**
	 * Steps run in a fixed order: parse, apply defaults, then resolve variables. This way
	 * variables also see the default values. The file is closed before post-processing, and any
	 * failure is rethrown with the path attached.
	 */
	protected ConfigNode readFile(boolean applyDefaults, boolean resolveVariables) {
		try {
			ConfigNode cn;
			try (FileInputStream in = new FileInputStream(configFile)) {
				cn = parseStream(in, configFile);
			}

			if (applyDefaults) {
				// apply defaults if any exist
				ConfigDefaults.getInstance().applyDefaults(cn);
			}
			if (resolveVariables) {
				// resolve config values if they have some
				ConfigVariables.getInstance().resolveVariables(cn);
			}

			return cn;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("There was a problem reading the ConfigFile '" + configFile.getAbsolutePath() + "'", e);
		}
	}

	/**
	 * Builds a fresh SAX parser on every call. configFile may be null, as it is for defaults
	 * streams, and is passed on to every syntax parser's endDocument.
	 */
	public static ConfigNode parseStream(InputStream in, File configFile) throws Exception {
		// get a factory

		SAXParserFactory spf = SAXParserFactory.newInstance();
		// get a new instance of parser
		SAXParser sp = spf.newSAXParser();
		// parse the file and also register this class for call backs

		ConfigFileParser dh = new ConfigFileParser(configFile);
		sp.parse(in, dh);

		return dh.getRoot();
	}
}
