/*
 * Checks that CopyUtils.updateFile rewrites a file in place: it replaces matches of the regex
 * host=\w+ with the given text, returns true, and keeps the other lines with their platform line
 * separators.
 */
package pmt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyUtilsTest {

	@TempDir
	Path dir;

	@Test
	void updateFileReplacesAndKeepsTheLines() throws Exception {
		Path file = dir.resolve("app.properties");
		Files.writeString(file, "host=old" + System.lineSeparator() + "port=1" + System.lineSeparator());
		assertTrue(CopyUtils.updateFile(file.toString(), "host=\\w+", "host=new"));
		assertEquals("host=new" + System.lineSeparator() + "port=1" + System.lineSeparator(), Files.readString(file));
	}
}
