/*
 * Tests theme handling. A zip named theme-<name>.zip in a temporary config directory is installed,
 * marked with a sibling .installed file, and listed by name. Setting the active theme changes the
 * reported theme name.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.startup.ThemeInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ThemeJobsTest extends JobsTestBase {

	@Test
	public void themeZipInTheConfigDirIsInstalledAndListed() throws Exception {
		String name = unique("dark");
		File configDir = Files.createTempDirectory("config").toFile();
		File zip = new File(configDir, "theme-" + name + ".zip");
		// The zip holds a single theme.css entry. Try-with-resources closes the stream before the
		// installer reads the file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("theme.css"));
			out.write("body { color: black; }".getBytes("UTF-8"));
			out.closeEntry();
		}
		// Set before the installer runs so it looks in the temporary directory. The property is
		// not cleared afterwards and stays set for the rest of the JVM.
		System.setProperty("jboss.server.config.dir", configDir.getPath());

		call(ThemeInstaller.class).installThemesFromJBoss();
		end();

		assertTrue(new File(zip.getPath() + ".installed").exists());
		assertTrue(call(ThemeController.class).getThemes().stream().anyMatch(t -> name.equals(t.getName())));
	}

	@Test
	public void activeThemeIsTheClientsCurrentTheme() throws Exception {
		String before = call(ThemeController.class).getThemeInfo().getThemeName();
		try {
			call(ThemeController.class).setActiveTheme("dark");

			assertEquals("dark", call(ThemeController.class).getThemeInfo().getThemeName());
		} finally {
			// Restores the previously active theme in finally, so later tests see it even if the
			// assertion fails.
			call(ThemeController.class).setActiveTheme(before);
		}
	}
}
