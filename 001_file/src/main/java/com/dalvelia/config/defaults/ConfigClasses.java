package com.dalvelia.config.defaults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relations between configuration classes, read by ConfigDefaults: derivation (a class also gets
 * the defaults of its base) and mapping (defaults asked for one class come from another).
 */
public class ConfigClasses {

	private static final ConfigClasses instance = new ConfigClasses();

	protected final Map<String, String> derive = new ConcurrentHashMap<>();
	protected final Map<String, String> mapping = new ConcurrentHashMap<>();

	public static ConfigClasses getInstance() {
		return instance;
	}

	/**
	 * A class has one base; registering another replaces it.
	 */
	public void registerDerive(String classDerived, String className) {
		derive.put(classDerived, className);
	}

	public void registerMapping(String classRequestName, String classMapTo) {
		mapping.put(classRequestName, classMapTo);
	}

	/**
	 * @return the classes whose defaults a node of the given class gets, nearest first: the class
	 *         (or the one it maps to), then its bases, each mapped as well
	 */
	public List<String> getDefaultClasses(String className) {
		List<String> classes = new ArrayList<>();
		// Derivation is looked up on the mapped name. Example: t3derived based on t3base gives
		// [t3derived, t3base]; t3old mapped to t3map gives [t3map].
		for (String c = className; c != null; c = derive.get(c)) {
			// A mapping is applied once per step and is not followed further.
			c = mapping.getOrDefault(c, c);
			classes.add(c);
		}
		return classes;
	}
}
