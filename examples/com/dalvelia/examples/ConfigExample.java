/*
 * Prepares everything before the first read: the file on disk, the registered defaults and a
 * system property. Only then does it install a ConfigSourceFile on the temporary base and ask
 * ConfigAccess for the configuration, and the loop reads the six keys with getString.
 */
package com.dalvelia.examples;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.file.ConfigFactoryNoOSGI;
import com.dalvelia.config.file.ConfigSourceFile;

/**
 * Writes config/cfg.xml (a legacy content section with variables) into a temporary product base,
 * registers defaults, reads the configuration back and prints the values read.
 */
public class ConfigExample {

	public static void main(String[] args) throws Exception {
		Path base = Files.createTempDirectory("config-example");
		Files.createDirectories(base.resolve("config"));
		// The url and title values use ${var:name|default}, with 8080 and guest written after the
		// bar.
		Files.writeString(base.resolve("config/cfg.xml"), String.join("\n",
				"<content>",
				"  <cfg key=\"renderer.volshop\">",
				"    <cfg key=\"url\" type=\"String\">http://localhost:${var:example.port|8080}/</cfg>",
				"  </cfg>",
				"  <cfg type=\"String\">first</cfg>",
				"  <cfg type=\"String\">second</cfg>",
				"  <viewer>",
				"    <string key=\"title\">Viewer of ${var:example.user|guest}</string>",
				"    <number key=\"zoom\" value=\"2\"/>",
				"  </viewer>",
				"</content>"));

		ConfigFactoryNoOSGI.registerDefaults("example", new ByteArrayInputStream(String.join("\n",
				"<defaults>",
				"  <renderer><volshop>",
				"    <string key=\"url\">http://localhost:9999/</string>",
				"    <period key=\"timeout\">30s</period>",
				"  </volshop></renderer>",
				"</defaults>").getBytes("UTF-8")));
		// Only example.port is set here; example.user stays unset.
		System.setProperty("example.port", "8081");

		ConfigSourceFile source = new ConfigSourceFile();
		source.setLocation(base.toString());
		ConfigAccess.setConfigSource(source);
		IConfig config = ConfigAccess.getConfig();

		System.out.println("product base: " + source.getLocation());
		// url is given both in the file and in the defaults, and timeout only in the defaults.
		for (String key : new String[] { "renderer.volshop.url", "renderer.volshop.timeout", "2", "3",
				"viewer.title", "viewer.zoom" }) {
			System.out.println(key + " = " + config.getString(key));
		}
	}
}
