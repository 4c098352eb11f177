/*
 * Tests reading configuration XML without OSGi. Each test writes a document into a JUnit temp
 * folder and reads it through ConfigFactoryNoOSGI.readFile, switching registered defaults and
 * variable resolution on or off. It then checks the results through IConfig.getString dotted
 * paths. The last test locates the file through ConfigSourceFile and ConfigAccess under a product
 * base folder.
 */
package com.dalvelia.config.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.ConfigResolver;
import com.dalvelia.config.IConfig;
import com.dalvelia.config.file.internal.syntax.StringParser;
import com.dalvelia.config.internal.StringValue;
import com.dalvelia.config.nodes.ICfgNode;
import com.dalvelia.config.nodes.ICfgValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFactoryNoOSGITest {

	@TempDir
	Path dir;

	/**
	 * Every call overwrites the same cfg.xml, so one test can read several documents one after the
	 * other.
	 */
	IConfig read(String xml, boolean defaults, boolean variables) throws Exception {
		File f = write(dir, "cfg.xml", xml);
		return (IConfig) ConfigFactoryNoOSGI.readFile(f, defaults, variables);
	}

	/**
	 * Creates missing parent folders first, so this can also build the config folder under a
	 * product base.
	 */
	static File write(Path folder, String name, String xml) throws Exception {
		Files.createDirectories(folder);
		return Files.writeString(folder.resolve(name), xml).toFile();
	}

	@Test
	void readsNodesAndValues() throws Exception {
		// Expects the number's value attribute to win over its text, since "7" is read and not
		// "9"; the keyless boolean is keyed by its element name.
		IConfig c = read("<root><renderer><volshop><string key='url'>u</string></volshop></renderer>"
				+ "<number key='n' value='7'>9</number><boolean>true</boolean><period key='p'>5m</period>"
				+ "<a><string key='x.y'>b</string></a></root>", true, true);
		assertEquals("u", c.getString("renderer.volshop.url"));
		assertEquals("7", c.getString("n"));
		assertEquals("true", c.getString("boolean"));
		assertEquals("5m", c.getString("p"));
		// The braces make "x.y" a single key under "a".
		assertEquals("b", c.getString("a.{x.y}"));
		// A path that ends at a node, or that runs on past a value, yields null.
		assertNull(c.getString("renderer.volshop"));
		assertNull(c.getString("n.x"));
	}

	@Test
	void readsLegacyContent() throws Exception {
		// Expects keyless cfg entries to get the numeric keys "2" and "3" and the order attribute
		// to give "7". It also expects ${var:…} to be resolved here even though variables is
		// false, an unset variable without a default to become empty, and dotted keys to nest.
		IConfig c = read("<content><cfg key='a.b' type='String'>1</cfg><cfg key='a.c' type='String'>${var:cfgtest.unset|d}</cfg>"
				+ "<cfg type='String'>x</cfg><cfg order='7' type='String'>y</cfg><cfg type='String'>z</cfg>"
				+ "<cfg key='a.d.e' type='Boolean'>true</cfg><cfg key='a.f' type='String'>${var:cfgtest.unset}x</cfg></content>", false, false);
		assertEquals("1", c.getString("a.b"));
		assertEquals("d", c.getString("a.c"));
		assertEquals("x", c.getString("2"));
		assertEquals("y", c.getString("7"));
		assertEquals("z", c.getString("3"));
		assertEquals("true", c.getString("a.d.e"));
		assertEquals("x", c.getString("a.f"));
	}

	@Test
	void appliesDefaultsByPathAndClass() throws Exception {
		// ConfigDefaults and ConfigClasses are process-wide singletons, so these registrations
		// stay in place for every later read in the same JVM.
		ConfigFactoryNoOSGI.registerDefaults("test", new ByteArrayInputStream(("<defaults><t3><string key='a'>def</string>"
				+ "<string key='b'>def</string></t3><tpl class='t3base'><string key='c'>base</string></tpl>"
				+ "<tpl2 class='t3map'><string key='d'>mapped</string></tpl2><tpl3><string key='e'>early</string></tpl3></defaults>").getBytes()));
		// a later bundle gives the existing path tpl3 a class
		ConfigFactoryNoOSGI.registerDefaults("test-late", new ByteArrayInputStream(
				"<defaults><tpl3 class='t3late'><string key='f'>late</string></tpl3></defaults>".getBytes()));
		ConfigFactoryNoOSGI.registerDerive("t3derived", "t3base");
		ConfigFactoryNoOSGI.registerMapping("t3old", "t3map");
		// Node t3 gets defaults by path; n gets them through derivation, m through mapping and l
		// through the class that the later bundle added.
		String xml = "<root><t3><string key='a'>file</string></t3><n class='t3derived'/><m class='t3old'/><l class='t3late'/></root>";
		IConfig c = read(xml, true, true);
		assertEquals("file", c.getString("t3.a"));
		assertEquals("def", c.getString("t3.b"));
		assertEquals("base", c.getString("n.c"));
		assertEquals("mapped", c.getString("m.d"));
		assertEquals("late", c.getString("l.f"));
		// Without defaults the missing value stays absent.
		assertNull(read(xml, false, true).getString("t3.b"));
	}

	@Test
	void resolvesVariables() throws Exception {
		// The property is never cleared, so it stays set for the rest of the JVM.
		System.setProperty("cfgtest.set", "S");
		String xml = "<root><string key='v'>${var:cfgtest.set|x}-${var:cfgtest.unset|y}</string></root>";
		assertEquals("S-y", read(xml, true, true).getString("v"));
		// With variables off the raw text is kept unchanged.
		assertEquals("${var:cfgtest.set|x}-${var:cfgtest.unset|y}", read(xml, true, false).getString("v"));
	}

	@Test
	void usesRegisteredSyntaxParser() throws Exception {
		// The element name "upper" selects this parser, which upper-cases the text it reads.
		ConfigFactoryNoOSGI.registerSyntaxParser("upper", new StringParser() {
			@Override
			protected ICfgValue createCfgValue(Context ctx, ICfgNode node, String qName, String key, String value) {
				return new StringValue(value.toUpperCase());
			}
		});
		assertEquals("ABC", read("<root><upper key='u'>abc</upper></root>", true, true).getString("u"));
	}

	@Test
	void findsConfigUnderProductBase() throws Exception {
		write(dir.resolve("config"), "config.xml", "<root><renderer><volshop><string key='url'>old</string></volshop></renderer></root>");
		ConfigSourceFile src = new ConfigSourceFile();
		src.setLocation(dir.toString());
		ConfigAccess.setConfigSource(src);
		assertEquals("old", ConfigAccess.getConfig().getString("renderer.volshop.url"));
		// The location is reported as an absolute path.
		assertEquals(dir.toFile().getAbsolutePath(), src.getLocation());

		// Expects a new source to read cfg.xml once it exists beside config.xml, with the base
		// taken from the system property.
		write(dir.resolve("config"), "cfg.xml", "<root><string key='v'>new</string></root>");
		System.setProperty(ConfigResolver.PRODUCT_BASE_PROPERTY, dir.toString());
		try {
			assertEquals("new", new ConfigSourceFile().getRoot().getString("v"));
		} finally {
			System.clearProperty(ConfigResolver.PRODUCT_BASE_PROPERTY);
			// Resetting the source lets a later getConfig fall back to a default ConfigSourceFile.
			ConfigAccess.setConfigSource(null);
		}
	}
}
